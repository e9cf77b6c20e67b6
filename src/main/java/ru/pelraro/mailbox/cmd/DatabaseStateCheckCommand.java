/*
 * Runs a chain of up to three database steps, where each step is queued only by the previous
 * step's result. CheckDatabaseStateCommand runs first; if it returns a CommonResponse with count
 * zero, DeleteAllProfilesRaw is queued. Once that deletion runs, RefreshAccounts is queued with
 * the account list read from the database at that moment.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class DatabaseStateCheckCommand extends CompositeCommand {

    private Context context;

    public DatabaseStateCheckCommand(Context context) {
        this.context = context;
        addCommand(new CheckDatabaseStateCommand(context));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext context) {
        R result = super.onExecuteCommand(command, context);
        if (command instanceof CheckDatabaseStateCommand) {
            Object obj = result;
            // A null result, another result type or any non-zero count ends the chain here,
            // leaving the profiles untouched.
            if (obj != null && obj instanceof AsyncDbHandler.CommonResponse && ((AsyncDbHandler.CommonResponse) obj).getCount() == 0) {
                addCommand(new DeleteAllProfilesRaw(this.context));
            }
        } else if (command instanceof DeleteAllProfilesRaw) {
            // The account list is read after the deletion step, so the refresh sees the database
            // as the deletion left it.
            addCommand(new RefreshAccounts(this.context, CommonDataManager.from(this.context).getAccountsFromDB()));
        }
        return result;
    }
}
