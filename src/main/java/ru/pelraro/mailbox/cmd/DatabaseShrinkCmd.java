/*
 * Shrinks the database and then clears data tied to each account. The constructor queues only an
 * accounts refresh step that carries the shrink params. When that step finishes, onExecuteCommand
 * reads the stored account logins and appends three kinds of follow-up command: attachment
 * cleanup, delete-by-accounts over the whole login list, and one image-cache clear per login. The
 * logins are read only after the refresh step has run.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.AppComponent;
import ru.pelraro.ImageLoader;
import ru.pelraro.mailbox.cmd.cache.DeleteByAccounts;
import ru.pelraro.mailbox.cmd.database.ShrinkDatabaseCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.Transfer;
import ru.pelraro.mailbox.content.update.TransferResult;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "LogoutShrinkCommand")
public class DatabaseShrinkCmd extends CompositeCommand {

    private static Log LOG = Log.getLog(DatabaseShrinkCmd.class);
    private final Context context;

    public DatabaseShrinkCmd(Context context, SqliteHelper sqliteHelper, Transfer<TransferResult, SqliteHelper> transfer) {
        this.context = context;
        addCommand(new AccountsRefreshCmd(context, new ShrinkDatabaseCommand.ShrinkParams(sqliteHelper, transfer)));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext context) {
        R result = super.onExecuteCommand(command, context);
        // The follow-ups are queued after the refresh step whatever its result. With no accounts,
        // the per-login loop adds nothing, but the two list-based commands are still queued with
        // an empty list.
        if (command instanceof AccountsRefreshCmd) {
            List<String> logins = getAccountLogins();
            addCommand(createAccountsCommand(logins));
            addCommand(createListCommand(logins));
            for (String login : logins) {
                addCommand(createAccountCommand(login));
            }
        }

        return result;
    }

    /**
     * Builds a clear command from the image loader scoped to this single login.
     */
    private Command createAccountCommand(String login) {
        return ImageLoader.from(context).forAccount(login).createClearCommand(context);
    }

    private DeleteByAccounts createListCommand(List<String> logins) {
        return new DeleteByAccounts(context, logins);
    }

    /**
     * Selects the app component's accounts for these logins and wraps that selection in an
     * attachment cleanup command.
     */
    private AttachesCleanupCmd createAccountsCommand(List<String> logins) {
        AppComponent appComponent = AppComponent.from(context);
        AppComponent.AccountsSelection component = appComponent.selectAccounts(logins);
        return new AttachesCleanupCmd(context, component);
    }

    /**
     * Keeps the order in which getAccountsFromDB returns profiles, and keeps any duplicate logins.
     */
    private List<String> getAccountLogins() {
        List<String> logins = new ArrayList<>();
        CommonDataManager commonDataManager = CommonDataManager.from(context);
        for (MailboxProfile accounts : commonDataManager.getAccountsFromDB()) {
            logins.add(accounts.getLogin());
        }
        return logins;
    }
}
