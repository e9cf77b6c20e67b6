/*
 * Sends the meta-threads setting to the server through a user edit command and, once the server
 * accepts it, writes the same value into local storage for the profile's login.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.UserEditCmd;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class SetMetaThreadsEnabledCmd extends BaseCommand {
    /**
     * Kept so the local sync step stores exactly the value that was sent.
     */
    private final boolean optionValue;

    public SetMetaThreadsEnabledCmd(Context context, MailboxContext mailboxContext, boolean state) {
        super(context, mailboxContext, UserEditCommand.class);
        optionValue = state;
        addCommand(new UserEditCmd(context, getMailboxContext()).setMetaThreadsEnabled(optionValue));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        // The local option is written only after the edit reports OK; on failure the local value
        // stays as it was.
        if ((command instanceof UserEditCommand)  && CommandStatusUtils.statusOK(((UserEditCommand) command).getResult())) {
            addCommand(new SyncLocalMetaThreadOptionCommand(
                    getContext(),
                    new SyncLocalMetaThreadOptionCommand.Params(getMailboxContext().getProfile().getLogin(), optionValue)));
        }
        return result;
    }
}
