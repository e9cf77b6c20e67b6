/*
 * Chains an attachment-link load with a database update, inspecting each sub-command's result as
 * it finishes. A successful load queues an update of the given message content with the loaded
 * links. A successful update then becomes this command's own result. Extra commands passed to the
 * constructor are added in the order given.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseStatusUtils;
import ru.pelraro.mailbox.cmd.database.UpdateAttachLinksCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachLinkUpdateCommand extends BaseCommand {

    private final MailMessageContent content;

    public AttachLinkUpdateCommand(Context context, MailboxContext mailboxContext, MailMessageContent content, Command<?, ?>... commands) {
        super(context, mailboxContext, AttachLinkLoadCommand.class);
        for(Command<?,?> command : commands) {
            addCommand(command);
        }
        this.content = content;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // Only an OK status is unpacked. On any other status this method queues nothing, so the
        // update never runs and no result is set here.
        if (command instanceof AttachLinkLoadCommand && CommandStatusUtils.statusOK(result)) {
            final AttachLinkLoadCommand.Data data = ((CommandStatus.OK<AttachLinkLoadCommand.Data>) result).getData();
            addCommand(new UpdateAttachLinksCommand(
                    getContext(),
                    new UpdateAttachLinksCommand.Params(
                            content,
                            new ArrayList<>(data.getAttachLinks()))));
        } else if (command instanceof UpdateAttachLinksCommand && DatabaseStatusUtils.statusOK(result)) {
            setResult(result);
        }
        return result;
    }
}
