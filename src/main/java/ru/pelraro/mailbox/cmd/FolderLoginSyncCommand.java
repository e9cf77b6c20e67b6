/*
 * Runs the server folder-login command for one account. When the server status is OK, it queues
 * DropLastModifiedCommand for that account id and the profile login. The whole command is marked
 * as an error unless that database step reports a count of exactly one.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.FolderLoginCommand2;
import ru.pelraro.mailbox.cmd.database.DropLastModifiedCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.ServerStatusChecker;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderLoginSyncCommand extends BaseCommand {
    /**
     * Supplies the account id for the follow-up database command.
     */
    private final FolderLoginCommand2 account;

    public FolderLoginSyncCommand(Context context, MailboxContext mailboxContext, FolderLoginCommand2 account) {
        super(context, mailboxContext, FolderLoginCommand.class);
        this.account = account;
        FolderLoginCommand.Params params = new FolderLoginCommand.Params(mailboxContext, this.account);
        addCommand(
                new FolderLoginCommand(
                        context,
                        params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command,commandContext);
        if (command instanceof FolderLoginCommand && ServerStatusChecker.statusOK(result)) {
            AccountIdParams params = new AccountIdParams<>(account.getAccountId(), getMailboxContext().getProfile().getLogin());
            addCommand(new DropLastModifiedCommand(getContext(),params));
        } else if (command instanceof DropLastModifiedCommand && result != null) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // A count of 0 or 2, for instance, replaces the result with ERROR; a null response
            // leaves the result unchanged.
            if (response.getCount() != 1) {
                setResult(new CommandStatus.ERROR<>());
            }
        }
        return result;
    }
}
