/*
 * Shrinks the mail database on the "DATABASE" executor and reports how long it took. shrink first
 * saves each entity Dao's ORMLite object cache. It then runs DBShrinkHelper with the params'
 * transfer and a condition that stops on thread interrupt. Next it reopens the database through
 * MailContentProvider and hands the saved caches to the new helper's Daos. The elapsed time and
 * the helper's result name go to the log and, unless skipped, to analytics. onExecute returns OK
 * whatever the shrink result code is.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.DBShrinkHelper;
import ru.pelraro.mailbox.content.update.ShrinkTerminationCondition;
import ru.pelraro.mailbox.content.update.Transfer;
import ru.pelraro.mailbox.content.update.TransferResult;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ShrinkDbCmd")
public class ShrinkDatabaseCommand extends Command {

    private final static Log LOG = Log.getLog(ShrinkDatabaseCommand.class);

    private final Context context;
    /**
     * Caches keyed by entity class; filled from the old helper before the shrink and read back
     * after the reopen.
     */
    private final Map<Class<?>, ObjectCache> objectCaches;

    public ShrinkDatabaseCommand(Context context, ShrinkParams db) {
        super(db);
        this.context = context;
        objectCaches = new HashMap<Class<?>, ObjectCache>();
        // Starts as NOT_EXECUTED, so that status is what remains if the command never runs.
        setResult(new CommandStatus.NOT_EXECUTED<>());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor(//
                "DATABASE");
    }

    @Override
    protected Object onExecute(CommandContext context) {
        return shrink(context);
    }

    /**
     * Set by shrink and read by reportShrinkResult, so the report must follow the timing step.
     */
    private long durationMs;

    protected CommandStatus shrink(CommandContext context) {
        long startNs = System.nanoTime();

        DBShrinkHelper shrinkHelper = new DBShrinkHelper(this.context, ((ShrinkParams) getParams()).getTransfer());
        // Caches are read from the helper being shrunk before the shrink, so they can be given to
        // the Daos of the reopened helper afterwards.
        saveObjectCaches(((ShrinkParams) getParams()).getDatabase());
        DBShrinkHelper.ShrinkResult result = shrinkHelper.shrink(((ShrinkParams) getParams()).getDatabase(), new InterruptCondition());
        // The cast assumes reopenDatabase returns a SqliteHelper for this authority.
        restoreObjectCaches((SqliteHelper) MailContentProvider.reopenDatabase(this.context, "com.my.mailbox.content"));

        long endNs = System.nanoTime();
        // Conversion truncates; for example, 1,999,999 ns becomes 1 ms.
        durationMs = TimeUnit.MILLISECONDS.convert(endNs - startNs, TimeUnit.NANOSECONDS);
        reportShrinkResult(result.name());

        return new CommandStatus.OK();
    }

    private void saveObjectCaches(SqliteHelper helper) {
        for (Class<?> clazz : SqliteHelper.getEntities()) {
            Dao dao = null;

            try {
                dao = helper.getDao(clazz);
                ObjectCache cache = dao.getObjectCache();
                objectCaches.put(clazz, cache);
            } catch (SQLException e) {
                // That entity's cache is not saved, so the restore step finds no entry for it in
                // the map.
                LOG.w("Unable to get dao for " + clazz.getSimpleName());
            }
        }
    }

    private void restoreObjectCaches(SqliteHelper helper) {
        for (Class<?> clazz : SqliteHelper.getEntities()) {
            Dao dao = null;

            try {
                // The value is null for any entity whose save failed, and setObjectCache then
                // receives that null.
                ObjectCache cache = objectCaches.get(clazz);
                dao = helper.getDao(clazz);
                dao.setObjectCache(cache);
            } catch (SQLException e) {
                LOG.w("Unable to get dao for " + clazz.getSimpleName());
            }
        }
    }

    @Analytics
    private void reportShrinkResult(String resultCode) {
        LOG.d(String.format("Shrink took %d ms with result code %s", getDurationMs(), resultCode));
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        // The formatter both formats the duration and decides, through shouldSkip, whether the
        // event is sent.
        DurationFormatter formatter = new DurationFormatter("100");
        params.put("time", String.valueOf(formatter.format(getDurationMs())));
        boolean skip = formatter.shouldSkip();
        params.put("result", String.valueOf(resultCode));
        // The event is dropped when the context implements AnalyticsExempt or the formatter says
        // to skip; the debug log above is written either way.
        if (!(context instanceof AnalyticsExempt) && !skip) {
            AnalyticsTracker.get(context).send("DB_Update_Event", params);
        }
    }

    /**
     * Boxed Long, which suits the %d in the log format.
     */
    private Long getDurationMs() {
        return durationMs;
    }

    private Context getContext() {
        return context;
    }

    private static class InterruptCondition implements ShrinkTerminationCondition {
        @Override
        public boolean shouldContinueShrink() {
            // Lets an interrupt of the running thread end the shrink early; the flag is only read,
            // not cleared.
            return !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * Immutable pair of the database to shrink and the transfer used. equals and hashCode compare
     * both fields and allow nulls.
     */
    public static class ShrinkParams {
        private final SqliteHelper database;
        private final Transfer<TransferResult, SqliteHelper> transfer;

        public ShrinkParams(SqliteHelper database, Transfer<TransferResult, SqliteHelper> transfer) {

            this.database = database;
            this.transfer = transfer;
        }

        public SqliteHelper getDatabase() {
            return database;
        }

        public Transfer<TransferResult, SqliteHelper> getTransfer() {
            return transfer;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShrinkParams that = (ShrinkParams) o;

            if (database != null ? !database.equals(that.database) : that.database != null)
                return false;
            if (transfer != null ? !transfer.equals(that.transfer) : that.transfer != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the two field hashes with the factor 31; a null field counts as 0.
            int result = database != null ? database.hashCode() : 0;
            result = 31 * result + (transfer != null ? transfer.hashCode() : 0);
            return result;
        }
    }
}
