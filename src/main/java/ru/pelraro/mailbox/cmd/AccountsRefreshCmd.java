/*
 * Runs three steps in order as one composite command: shrinking the database, checking database
 * state, then refreshing the accounts. onExecuteCommand inspects each finished step. The shrink
 * step's result becomes this command's result, and the refresh step's response turns it into OK or
 * ERROR. updateStatus leaves an existing ERROR result in place, so once a failure is recorded it
 * cannot be replaced through that method.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.ShrinkDatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AccountsRefreshCmd extends CompositeCommand {

    public AccountsRefreshCmd(Context context, ShrinkDatabaseCommand.ShrinkParams params) {
        updateStatus(new CommandStatus.NOT_EXECUTED());
        addCommand(new ShrinkDatabaseCommand(context, params));
        addCommand(new DatabaseStateCheckCommand(context));
        // The account list is read here, while the command is being constructed, so the refresh
        // works on the accounts as they were when the command was built, not when it runs.
        addCommand(new RefreshAccounts(context, loadAccounts(context)));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?,R> command, CommandContext executionContext) {
        R result = super.onExecuteCommand(command, executionContext);
        if (command instanceof ShrinkDatabaseCommand) {
            setResult(result);
        } else if (command instanceof RefreshAccounts){
            // A null response counts as failure in the same way as a response whose isFailed() is
            // true.
            if (result == null || ((AsyncDbHandler.CommonResponse)result).isFailed()) {
                updateStatus(new CommandStatus.ERROR());
            } else {
                updateStatus(new CommandStatus.OK());
            }
        }
        return result;
    }

    private List<MailboxProfile> loadAccounts(Context context) {
        return CommonDataManager.from(context).getAccountsFromDB();
    }

    private void updateStatus(CommandStatus status) {
        // The guard stops a later OK from hiding an ERROR that was already recorded.
        if (!(getResult() instanceof CommandStatus.ERROR)) {
            super.<CommandStatus>setResult(status);
        }
    }

}
