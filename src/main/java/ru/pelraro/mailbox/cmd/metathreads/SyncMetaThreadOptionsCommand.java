/*
 * Reads the meta-thread options from the server and copies the enabled flag into local storage for
 * the current profile's login. The server request is queued in the constructor, and the local
 * write is queued only when that request finishes with an OK status.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.ServerMetaThreadOptionsCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class  SyncMetaThreadOptionsCommand extends BaseCommand {

    public SyncMetaThreadOptionsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, ServerMetaThreadOptionsCommand.class);
        ServerCommandEmailParams requestParams = new ServerCommandEmailParams(mailboxContext);
        addCommand(new ServerMetaThreadOptionsCommand(context, requestParams));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        // Checking the status first keeps the cast and getData from running on a failed or missing
        // result; in that case the local option stays unchanged.
        if ((command instanceof ServerMetaThreadOptionsCommand) && CommandStatusUtils.statusOK(command.getResult())) {
            final ServerMetaThreadOptionsCommand.Response data =
                    (ServerMetaThreadOptionsCommand.Response) ((CommandStatus) command.getResult()).getData();
            addCommand(new SyncLocalMetaThreadOptionCommand(getContext(),
                    new SyncLocalMetaThreadOptionCommand.Params(getMailboxContext().getProfile().getLogin(), data.isMetaThreadsEnabled())));
        }
        return result;
    }
}
