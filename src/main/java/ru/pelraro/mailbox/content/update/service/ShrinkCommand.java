/*
 * Runs a maintenance pass that shrinks the mail database, then the per-account files, then the
 * image params storage, but only when the configuration enables shrinking; otherwise it logs and
 * tracks a declined event. Each step starts a nested command through the RequestArbiter and blocks
 * on its future, so the steps run one after another. The account logins are read from the database
 * after the database step and passed to both later steps. Interruption of a step is logged and the
 * pass moves on, while an ExecutionException is rethrown unchecked and ends the pass. The command
 * reports OK whenever it returns normally.
 */
package ru.pelraro.mailbox.content.update.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.AppComponent;
import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.ImageLoader;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ShrinkAccountsFilesCommand;
import ru.pelraro.mailbox.cmd.ShrinkDbCommandGroup;
import ru.pelraro.mailbox.cmd.cache.DeleteByAccounts;
import ru.pelraro.mailbox.cmd.database.ShrinkDatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Shrinks the database, the account files and the image params storage.
 */
@LogConfig(logLevel = Level.D, logTag = "ShrinkCommand")
public class ShrinkCommand extends Command<Void, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(ShrinkCommand.class);

    private final Context mContext;

    /**
     * The command takes no input (its parameter type is Void), so null is passed as params to the
     * base class.
     */
    public ShrinkCommand(Context context) {
        super(null);
        mContext = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Runs this command's body on the command group executor that the CommandContext provides.
        return context.getCommandGroupExecutor();
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        // The flag is read on every execution, so a configuration change applies to the next run.
        if (isShrinkEnabled()) {
            shrink();
        } else {
            logShrinkDeclined(mContext);
        }
        // OK is returned both after a shrink and after a declined start, so callers cannot tell
        // the two apart from the status.
        return new CommandStatus.OK<>();

    }

    private boolean isShrinkEnabled() {
        // Looks the provider up through Locator on each call instead of holding it in a field.
        return Locator.from(mContext).locate(ConfigurationProvider2.class).getConfiguration().isShrinkEnabled();
    }

    @Analytics
    private void logShrinkDeclined(Context context) {
        LOG.i("Shrink start declined. Prohibited by configuration.");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Contexts marked AnalyticsExempt skip tracking; the event carries an empty parameter map.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("ShrinkDeclined_Event", params);
        }
    }

    private void shrink() {
        // The database goes first, so getAccountsRemain sees the logins still in the database
        // after the shrink, and the two later steps work on that same list.
        shrinkDb();
        List<String> accounts = getAccountsRemain();
        shrinkAccountsFiles(accounts);
        shrinkImageParamsDb(accounts);
    }

    private void shrinkDb() {
        LOG.i("Shrink db started");
        RequestArbiter arbiter = RequestArbiter.from(mContext);
        Command<?, ?> shrinkCommand = createShrinkCommand(mContext);
        try {
            // get() blocks until the whole command group has finished; the invalidation below is
            // posted only when it completes without an exception.
            shrinkCommand.execute(arbiter).get();
            CommonDataManager manager = CommonDataManager.from(mContext);
            // Notifies observers of the profile content URI that their data may have changed.
            manager.postResourceInvalidated(MailboxProfile.getContentUri());
        } catch (InterruptedException e) {
            LOG.w("Shrink db interrupted", e);
        } catch (ExecutionException e) {
            // Wrapping the failure as unchecked lets it leave onExecute, so the file and image
            // steps do not run.
            throw new RuntimeException(e);
        } finally {
            LOG.i("Shrink db finished");
        }
    }

    private Command<?, ?> createShrinkCommand(Context context) {
        // Looks up the database helper by provider authority and casts it, so the lookup must
        // yield a SqliteHelper.
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(context, "com.my.mailbox.content");
        // The transfer is built from SqliteHelper's entity list and travels with the helper in the
        // shrink params.
        ShrinkDatabaseCommand.ShrinkParams params = new ShrinkDatabaseCommand.ShrinkParams(helper, new TransferImpl(SqliteHelper.getEntities()));
        return new ShrinkDbCommandGroup(context, params);
    }

    private List<String> getAccountsRemain() {
        List<String> result = new ArrayList<>();
        CommonDataManager manager = CommonDataManager.from(mContext);
        for (MailboxProfile profile : manager.getAccountsFromDB()) {
            // One login per stored profile in database order; an empty database gives an empty
            // list.
            result.add(profile.getLogin());
        }
        return result;
    }

    private void shrinkAccountsFiles(List<String> accounts) {
        AppComponent appComponent = AppComponent.from(mContext);
        AppComponent.FilesShrinkParams params = appComponent.createFilesShrinkParams(accounts);
        LOG.i("Shrink files started");
        try {
            // The future's result is cast to CommandStatus only so that it can be logged.
            CommandStatus<?> result = (CommandStatus<?>) new ShrinkAccountsFilesCommand(mContext, params).execute(RequestArbiter.from(mContext)).get();
            LOG.i("Shrink finished with result " + result);
        } catch (InterruptedException e) {
            LOG.w("Shrink files interrupted", e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } finally {
            LOG.i("Shrink files finished");
        }
    }

    private void shrinkImageParamsDb(List<String> accounts) {
        LOG.i("Shrink image params db started");
        try {
            RequestArbiter arbiter = RequestArbiter.from(mContext);
            // Image params of accounts are deleted first and awaited, then each remaining
            // account's image loader shrinks its own storage; with an empty list only the delete
            // runs.
            new DeleteByAccounts(mContext, accounts).execute(arbiter).get();
            ImageLoader imageLoader = ImageLoader.from(mContext);
            for (String account : accounts) {
                Command<?, ?> command = imageLoader.forAccount(account).createShrinkCommand(mContext);
                // Waiting on each command keeps the per-account shrinks sequential, and because
                // one try covers the loop, an interruption or failure stops the remaining
                // accounts.
                command.execute(arbiter).get();
            }
        } catch (InterruptedException e) {
            LOG.w("Shrink image params db interrupted", e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } finally {
            LOG.i("Shrink image params db finished");
        }
    }

}
