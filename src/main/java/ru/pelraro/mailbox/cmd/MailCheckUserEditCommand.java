/*
 * Wraps a user-edit server command and examines each wrapped or follow-up command's result as it
 * finishes. When the edit succeeds with mail-check parameters, it queues a local update of the
 * current profile's mail-check flag.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.UpdateMailCheckProfileCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.cmd.server.MailCheckUserEditParams;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.cmd.database.DatabaseStatusUtils;

public class MailCheckUserEditCommand extends CommandWrapper<UserEditCommand> {

    public MailCheckUserEditCommand(Context context, MailboxContext mailboxContext, UserEditCommand editCmd) {
        super(context, mailboxContext, editCmd);

    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        if (command instanceof UserEditCommand && CommandStatusUtils.statusOK(result)) {
            UserEditCommand cmd = (UserEditCommand) command;
            UserEditCommand.Params params = cmd.getParams();
            // Other edit parameter types succeed without touching the local mail-check profile.
            if (params instanceof MailCheckUserEditParams) {
                MailCheckUserEditParams checkParams = (MailCheckUserEditParams) params;
                addCommand(new UpdateMailCheckProfileCommand(getContext(), getMailboxContext().getProfile().getLogin(), checkParams.isDisabled()));
            }
        } else if (command instanceof UpdateMailCheckProfileCommand && !DatabaseStatusUtils.statusOK(((UpdateMailCheckProfileCommand) command).getResult())) {
            setResult(result);
        }
        return result;
    }
}
