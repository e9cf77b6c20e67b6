/*
 * Measures on-device storage per mail account and reports it as one analytics event. For every
 * account in the account store, it sums the account's images directory and keeps the total, the
 * largest and the average. These are paired with the mail database size and its per-account
 * average. Sizes are reported as MB ranges, images in 0.5 MB steps and the database in 1 MB steps.
 * The event is skipped if any size is negative.
 */
package ru.pelraro.util.analytics;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.AppComponent;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.BaseSqliteOpenHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logLevel = Level.D, logTag = "StorageAnalyticsCommand")
public class StorageAnalyticsCommand extends Command {
    private static final Log LOG = Log.getLog(StorageAnalyticsCommand.class);
    private final Context context;
    private final AccountStore authenticator;
    private final BaseSqliteOpenHelper dbHelper;
    private final AppComponent settings;

    @Nullable
    @Override
    protected Object onExecute(CommandContext context) {
        return collectStats(context);
    }

    public StorageAnalyticsCommand(Context context, AccountStore authenticator, BaseSqliteOpenHelper dbHelper, AppComponent settings) {
        super(null);
        this.context = context;
        this.authenticator = authenticator;
        this.dbHelper = dbHelper;
        this.settings = settings;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Runs on the single executor that the command context returns for "FILE_IO".
        return context.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected CommandStatus<?> collectStats(CommandContext context) {
        final Account[] accounts = this.authenticator.getAccounts();
        // With no accounts, nothing is measured or reported, which keeps the per-account averages
        // from dividing by zero; the command still returns OK.
        if (accounts.length > 0) {
            reportStorage(accounts);
        }
        return new CommandStatus.OK<>();
    }

    private void reportStorage(Account[] accounts) {
        StorageSizes storageSizes = calculateSizes(accounts);

        long dbTableSize = this.dbHelper.getSizeInBytes();
        // Integer division: a 10,000,000-byte database over 3 accounts gives 3,333,333 per
        // account.
        reportAppSize(this.context, storageSizes.totalImagesSize, storageSizes.maxImagesSize, storageSizes.avgImagesSize, dbTableSize, dbTableSize / accounts.length);
    }


    private StorageSizes calculateSizes(Account[] accounts) {
        StorageSizes storageSizes = new StorageSizes();
        for (Account account : accounts) {
            long accountImagesSize = FileUtils.getDirectorySize(this.settings.getAccountImagesDir(account.name));
            storageSizes.totalImagesSize += accountImagesSize;
            // The maximum starts at 0, so it stays 0 when every directory is empty.
            storageSizes.maxImagesSize = Math.max(accountImagesSize, storageSizes.maxImagesSize);
        }
        // Truncating average; collectStats guarantees at least one account here.
        storageSizes.avgImagesSize = storageSizes.totalImagesSize / accounts.length;
        return storageSizes;
    }

    @Analytics
    private void reportAppSize(Context context, Long imagesSize, Long maxImagesSize, Long avgImagesSize, Long dbTableSize, Long avgDbTableSize) {
        LOG.i("App storage state : images_size_total=" + imagesSize + ", max_images_size_per_account=" + maxImagesSize
                + ", avg_images_size_per_account=" + avgImagesSize + ", db_size=" + dbTableSize + ", avg_db_size_per_account=" + avgDbTableSize);
        Map<String, String> event = new LinkedHashMap<>();
        boolean eventThrottled = false;

        // Images use 0.5 MB buckets: 3,000,000 bytes is about 2.86 MB, bucket 5, label "2.5 - 3".
        // Anything from 49.5 MB up gives ">= 49.5".
        final SizeRangeFormatter imagesSizeFormatter = new ImagesSizeFormatter();
        event.put("images_size_total", String.valueOf(imagesSizeFormatter.format(imagesSize)));
        // Each size gets a fresh formatter because the over-limit flag sticks to an instance; any
        // negative size sets it and suppresses the event, though every range is still built.
        eventThrottled = imagesSizeFormatter.isOverLimit();

        final SizeRangeFormatter maxImagesSizeFormatter = new ImagesSizeFormatter();
        event.put("max_images_size_per_account", String.valueOf(maxImagesSizeFormatter.format(maxImagesSize)));
        eventThrottled = eventThrottled || maxImagesSizeFormatter.isOverLimit();


        final SizeRangeFormatter avgImagesSizeFormatter = new ImagesSizeFormatter();
        event.put("avg_images_size_per_account", String.valueOf(avgImagesSizeFormatter.format(avgImagesSize)));
        eventThrottled = eventThrottled || avgImagesSizeFormatter.isOverLimit();

        // The database uses 1 MB buckets: 10,000,000 bytes is about 9.54 MB, label "9 - 10".
        // Anything from 99 MB up gives ">= 99".
        final SizeRangeFormatter dbSizeFormatter = new DbSizeFormatter();
        event.put("db_size", String.valueOf(dbSizeFormatter.format(dbTableSize)));
        eventThrottled = eventThrottled || dbSizeFormatter.isOverLimit();


        final SizeRangeFormatter avgDbSizeFormatter = new DbSizeFormatter();
        event.put("avg_db_size_per_account", String.valueOf(avgDbSizeFormatter.format(avgDbTableSize)));
        eventThrottled = eventThrottled || avgDbSizeFormatter.isOverLimit();

        if (!(context instanceof AnalyticsExempt) && !eventThrottled) {
            AnalyticsTracker.from(context).logEvent("AppSizeCalculated_Event", event);
        }

    }

    /**
     * Holder filled by calculateSizes; every value is in bytes.
     */
    private static class StorageSizes {
        long totalImagesSize;
        long maxImagesSize;
        long avgImagesSize;
    }

    public static class ImagesSizeFormatter extends SizeRangeFormatter {

        protected ImagesSizeFormatter() {
            super(50, 1024d * 1024); //in mb
        }
    }

    public static class DbSizeFormatter extends SizeRangeFormatter {
        protected DbSizeFormatter() {
            super(100, 1024d * 1024); //in mb
        }
    }
}
