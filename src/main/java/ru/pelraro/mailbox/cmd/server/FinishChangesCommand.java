/*
 * Tells content observers that the account's messages changed, running on the DATABASE executor,
 * and reports OK with the account's login.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Ends a round of sending the account's offline changes: whatever shows the account's mail is
 * told that its messages changed.
 */
public class FinishChangesCommand extends Command<MailboxContext, CommandStatus<?>> {

    private final Context mContext;

    public FinishChangesCommand(Context context, MailboxContext mailboxContext) {
        super(mailboxContext);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        String login = getParams().getProfile().getLogin();
        // The URI is built from the login, so only observers of this account's messages hear the
        // change; passing null as the observer means none of them is skipped.
        mContext.getContentResolver().notifyChange(MailMessage.getContentUri(login), null);
        // The OK status carries the login, so a caller can tell which account finished.
        return new CommandStatus.OK<>(login);
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }
}
