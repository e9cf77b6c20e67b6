/*
 * Measures how long each of four connection-quality sources stays in each quality and sends the
 * totals to analytics. An "init" start command subscribes one sampler per source. On every quality
 * change, a sampler posts the seconds spent in the previous quality to a low-priority worker
 * thread, which adds them to a SQLite cell. A "com.my.mail.send_stats" command first closes the
 * open span of every sampler, then queues a flush that reports the table and zeroes it. Database
 * work runs only on the worker thread; samplers post to it from whatever thread calls them.
 */
package ru.pelraro.util.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.EnumMap;
import java.util.concurrent.TimeUnit;

import ru.pelraro.CompositeConnectionClassManager;
import ru.pelraro.ConnectionClassSource;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "NetworkAnalyticsService")
public class NetworkAnalyticsService extends Service{
    private static final Log LOG = Log.getLog(NetworkAnalyticsService.class);

    /**
     * Handler on the worker thread created in onCreate. Sample messages (what 0) and flush
     * requests (what 1) both go through it, so they run one at a time in the order they were
     * posted.
     */
    private Handler workerHandler;
    /**
     * One sampler per source, each with a fixed name that becomes the row it adds to in the stats
     * table.
     */
    @SuppressWarnings("serial")
    private final EnumMap<SampleSource, ConnectionQualitySampler> samplers = new EnumMap<SampleSource, ConnectionQualitySampler>(SampleSource.class){
        {
            put(SampleSource.FACEBOOK, new ConnectionQualitySampler("facebook_sample"));
            put(SampleSource.COMPOSITE, new ConnectionQualitySampler("composite_sample"));
            put(SampleSource.HARDWARE, new ConnectionQualitySampler("hardware_sample"));
            put(SampleSource.HTTP, new ConnectionQualitySampler("http_sample"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lowest priority keeps database writes behind foreground work; the thread lives until
        // onDestroy quits its looper.
        HandlerThread thr = new HandlerThread("network_analytics", Process.THREAD_PRIORITY_LOWEST);
        thr.start();
        // The callback, and the database helper it creates, are built with the application context
        // rather than the service itself.
        workerHandler = new Handler(thr.getLooper(), new StatsMessageCallback(this.getApplicationContext()));
    }

    private void registerSamplers() {
        // The located source is cast, so it must be the composite manager. The composite gets one
        // sampler and each of its three inner sources gets its own.
        final CompositeConnectionClassManager compositeConnectionClassManager = (CompositeConnectionClassManager) Locator.from(getApplicationContext()).locate(ConnectionClassSource.class);
        compositeConnectionClassManager.addListener(samplers.get(SampleSource.COMPOSITE));
        compositeConnectionClassManager.getFacebookSource().addListener(samplers.get(SampleSource.FACEBOOK));
        compositeConnectionClassManager.getHttpSource().addListener(samplers.get(SampleSource.HTTP));
        compositeConnectionClassManager.getHardwareSource().addListener(samplers.get(SampleSource.HARDWARE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        LOG.d("on start cmd " + intent);

        // START_STICKY lets the system restart the service with a null intent, which does nothing
        // here.
        if (intent != null) {
            if (TextUtils.equals(intent.getAction(), "init")) {
                registerSamplers();
            }
            else if (TextUtils.equals(intent.getAction(), "com.my.mail.send_stats")) {
                sendStats();
            }
        }
        return START_STICKY;
    }

    private void sendStats() {
        // Spans are closed before the flush is queued, so their sample messages enter the worker
        // queue first and the flush reads totals that include them.
        flushSamples();
        workerHandler.obtainMessage(1).sendToTarget(); //send flush command
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each sampler reports time since its last change and then restarts its span from now, so a
     * later change or flush counts only the time after this one.
     */
    private void flushSamples() {
        for (ConnectionQualitySampler s : samplers.values()) {
            long now = SystemClock.elapsedRealtime();
            s.recordElapsed(now);
            s.lastChangeTime = now;
        }
    }

    private enum SampleSource {
        FACEBOOK,
        COMPOSITE,
        HARDWARE,
        HTTP
    }

    @Override
    public void onDestroy() {
        LOG.d("onDestroy");
        // Quitting the looper ends the worker thread; messages still queued, including a pending
        // flush, are dropped.
        workerHandler.getLooper().quit();
        super.onDestroy();
    }

    private static class StatsMessage {
        final String column;
        final String manager;
        final long seconds;

        private StatsMessage(String column, String manager, long seconds) {
            this.column = column;
            this.manager = manager;
            this.seconds = seconds;
        }
    }

    private static class StatsMessageCallback implements Handler.Callback {
        private StatsDatabaseHelper dbHelper;

        public StatsMessageCallback(Context context) {
            this.dbHelper = new StatsDatabaseHelper(context);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    writeSample(msg);
                    break;
                case 1:
                    flushStats();
                    break;
                default:
                    // Only codes 0 and 1 are posted by this service; any other code fails loudly.
                    throw new IllegalStateException();
            }
            return true;
        }

        private void writeSample(Message msg) {
            StatsMessage sample = (StatsMessage) msg.obj;
            // The fields cross over: StatsMessage.manager holds the quality name and column holds
            // the sampler name. incrementStat puts its first argument in the SET column and its
            // second in the WHERE row, so a "good" span from the http sampler adds to column good
            // of row http_sample.
            dbHelper.incrementStat(sample.manager, sample.column, sample.seconds);
        }

        private void flushStats() {
            dbHelper.flushStats();
        }

    }

    private class ConnectionQualitySampler implements ConnectionClassSource.ConnectionClassListener{
        private String sampleName;
        private ConnectionQuality currentQuality = ConnectionQuality.UNKNOWN;
        /**
         * Start of the span being timed, in elapsedRealtime milliseconds; it only matters once
         * currentQuality has left UNKNOWN.
         */
        private long lastChangeTime;

        ConnectionQualitySampler(String sampleName) {
            this.sampleName = sampleName;
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            LOG.i("new connection quality " + connectionQuality + " from " + sampleName);
            long now = SystemClock.elapsedRealtime();
            recordElapsed(now);
            currentQuality = connectionQuality;
            lastChangeTime = now;
        }

        private void recordElapsed(long now) {
            // Time spent in UNKNOWN is never posted, which covers the first change, when
            // lastChangeTime is still 0. Seconds are truncated: a 2,900 ms span posts 2, and a
            // span under a second posts 0.
            if (currentQuality != ConnectionQuality.UNKNOWN) {
                long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(now - lastChangeTime);
                workerHandler.obtainMessage(0,
                        new StatsMessage(sampleName, currentQuality.name().toLowerCase(), elapsedSeconds)
                ).sendToTarget();
            }
        }
    }
}
