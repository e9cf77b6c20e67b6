/*
 * Sends an app-start request unless the "send_app_start_stat" preference is already true, and
 * before sending reports storage and application sizes as an analytics event. onExecute returns
 * NOT_EXECUTED when the flag is set. Otherwise it builds the memory report and delegates to the
 * base command, which runs the SendAppStartServerCmd added in the constructor. Each size comes
 * from a recursive directory walk or from StatFs, is wrapped in a SafeQuery that falls back to 0,
 * and is converted to whole megabytes. The flag is only read in this code.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SendAppStartServerCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.ExternalStorage;
import ru.pelraro.utils.safeutils.SafeQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SendAppStartCmd", logLevel = Level.D)
public class CheckNetworkCommand extends BaseCommand<Object, Object> {

    private static final Log LOG = Log.getLog(CheckNetworkCommand.class);

    public CheckNetworkCommand(Context context, @Nullable MailboxContext mailboxContext) {
        super(context, mailboxContext, SendAppStartServerCmd.class);
        addCommand(new SendAppStartServerCmd(context, null));
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        Object status = null;
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as false, so the request is sent.
        boolean isSendedAlready = prefs.getBoolean("send_app_start_stat", false);
        if (isSendedAlready) {
            status = new CommandStatus.NOT_EXECUTED();
        } else {
            LOG.d("Send app start request");
            createDefaultStatusHandler();
            status = super.onExecute(commandContext);
        }
        return status;
    }

    // Reports storage and application sizes (in megabytes) as the "Memory_State" event
    @Analytics
    private void createDefaultStatusHandler() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();

        DurationFormatter totalStorage = new DurationFormatter("1000");
        params.put("totalstorage ", String.valueOf(totalStorage.format(getTotalStorage())));
        // isFailed is read only after format has run, so it reflects this particular value.
        boolean lessThanTotal = totalStorage.isFailed();

        DurationFormatter availableStorage = new DurationFormatter("100");
        params.put("availablestorage ", String.valueOf(availableStorage.format(getAvailableStorage())));
        boolean lessThanAvailable = availableStorage.isFailed();

        // If either storage value fails to format, the parameters are still built but the event is
        // not sent.
        boolean shouldntTrack = lessThanTotal || lessThanAvailable;

        params.put("appsize", String.valueOf(getAppSizeTotal()));
        params.put("cashsize", String.valueOf(getCacheSize()));
        // getTotalSize walks the cache and app directories a second time. Each part is floored to
        // megabytes separately, so 1.6 MB plus 1.6 MB reports 2, not 3.
        params.put("totalsize", String.valueOf(getTotalSize()));

        // No event is sent when the context implements AnalyticsExempt.
        if (!(context instanceof AnalyticsExempt) && !shouldntTrack) {
            AnalyticsTracker.from(context).trackEvent("Memory_State", params);
        }
    }

    private long getCacheSize() {
        return new SafeQuery<Long, Context>(getContext()) {
            @Override
            protected Long perform(Context context) {
                // Internal cache is always counted; external cache is added only when the storage
                // state is "mounted".
                long cacheSize = getDirSize(context.getCacheDir(), 0);
                if (isExternalStorageMounted()) {
                    cacheSize += getDirSize(context.getExternalCacheDir(), 0);
                }
                return toMegabytes(cacheSize);
            }
        }.withDefault(0L).get();
    }

    private long getAppSizeTotal() {
        return new SafeQuery<Long, Context>(getContext()) {
            @Override
            protected Long perform(Context context) {
                return getAppSize(context);
            }
        }.withDefault(0L).get();
    }

    /**
     * Sums the data directory and the APK path. If the first lookup throws NameNotFoundException
     * the total stays 0; if only the second throws, just the data directory size is returned.
     */
    private long getAppSize(Context context) {
        long totalSize = 0;
        PackageManager pm = context.getPackageManager();
        String dataDir = null;
        try {
            dataDir = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            totalSize += getDirSize(new File(dataDir), 0);
            ApplicationInfo appApkInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            totalSize += getDirSize(new File(appApkInfo.publicSourceDir), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return toMegabytes(totalSize);
    }

    private long getTotalSize() {
        return getCacheSize() + getAppSizeTotal();
    }

    /**
     * Depth 0 is the starting entry. Entries reached at depth 11 or deeper add nothing, so files
     * up to 10 levels below the start are counted. A null dir, or a listFiles() that returns null,
     * adds 0.
     */
    private long getDirSize(File dir, int depth) {
        long size = 0;
        final int MAX_DEPTH = 11;
        if (depth < MAX_DEPTH && dir != null) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        size += getDirSize(file, depth + 1);
                    }
                }
            } else {
                size += dir.length();
            }
        }

        return size;
    }

    private boolean isExternalStorageMounted() {
        final String state = ExternalStorage.getState();
        // "mounted" is the value Android uses for Environment.MEDIA_MOUNTED.
        return state.equals("mounted");
    }

    private Long getTotalStorage() {
        StatBlockSizeProvider blockSizeProvider = new StatBlockSizeProvider() {
            @Override
            public long getBlocks(StatFs stat) {
                return stat.getBlockCount();
            }
        };
        return getStorageBytes(blockSizeProvider);
    }

    private Long getAvailableStorage() {
        StatBlockSizeProvider blockSizeProvider = new StatBlockSizeProvider() {
            @Override
            public long getBlocks(StatFs stat) {
                return stat.getAvailableBlocks();
            }
        };
        return getStorageBytes(blockSizeProvider);
    }

    /**
     * Despite its name, this returns megabytes. Example: 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes, which is 3906 MB.
     */
    private long getStorageBytes(StatBlockSizeProvider blockSizeProvider) {
        return new SafeQuery<Long, StatBlockSizeProvider>(blockSizeProvider) {
            @Override
            protected Long perform(StatBlockSizeProvider blockSizeProvider) {
                // Both totals measure the partition that holds the data directory.
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                final long totalBlocks = blockSizeProvider.getBlocks(stat);
                final long blockSize = stat.getBlockSize();
                final long totalSize = blockSize * totalBlocks;
                return toMegabytes(totalSize);
            }
        }.withDefault(0L).get();
    }

    /**
     * Integer division floors the value, so anything under 1 MB becomes 0.
     */
    private static long toMegabytes(long bytes) {
        return bytes / 1024 / 1024;
    }

    /**
     * Lets one StatFs routine measure either the total block count or the available block count.
     */
    private interface StatBlockSizeProvider {
        long getBlocks(StatFs stat);
    }

}
