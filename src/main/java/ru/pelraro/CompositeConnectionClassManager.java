/*
 * Merges up to four ConnectionClassSource readings (facebook, HTTP, hardware and a test override)
 * into the one quality this manager publishes. Source listeners call refresh. Refresh runs
 * computeQuality, which snapshots all four readings under the object lock and picks one value,
 * then passes it to setConnectionQuality. Sources are plugged in through the setters. The started
 * flag makes start and stop act once per transition, and through GatedListener it drops facebook,
 * HTTP and hardware events while stopped. The hardware source is wrapped in a
 * TimedConnectionClassManager that caches its mobile reading.
 */
package ru.pelraro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.ConnectionClassSource.ConnectionClassListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "CompositeConnectionClassManager")
public class CompositeConnectionClassManager extends MailRuConnectionClassManager {

    private static final Log log = Log.getLog(CompositeConnectionClassManager.class);

    @Nullable
    private ConnectionClassSource facebookSource;
    @Nullable
    private ConnectionClassSource httpSource;
    @Nullable
    private ConnectionClassSource testSource;
    @Nullable
    private TimedConnectionClassManager hardwareSource;
    private final AtomicBoolean started = new AtomicBoolean();

    public CompositeConnectionClassManager(@NonNull Context context) {
        this(context, new DefaultNetworkInfoProvider(context));
    }

    public CompositeConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
    }

    public void setFacebookSource(@NonNull ConnectionClassSource connectionClassSource) {
        synchronized (this) {
            facebookSource = connectionClassSource;
            // Each call adds one more listener to the given source, and its changes trigger a
            // refresh only while started.
            facebookSource.addListener(new GatedListener(new ConnectionRefreshListener()));
        }
    }

    public synchronized ConnectionClassSource getFacebookSource() {
        return facebookSource;
    }

    public void setHardwareSource(@NonNull ConnectionClassSource connectionClassSource) {
        setHardwareSourceWithAge(connectionClassSource, TimeUnit.MINUTES.toMillis(5));
    }

    public void setHardwareSourceWithAge(@NonNull ConnectionClassSource connectionClassSource, long maxAgeMillis) {
        synchronized (this) {
            // The wrapper, not the raw source, is stored, so computeQuality and resetSources go
            // through its caching getQuality and its reset.
            hardwareSource = new TimedConnectionClassManager(getContext(), getNetworkInfoProvider(), connectionClassSource, maxAgeMillis);
            // Hardware changes go through ResetOnDowngradeListener, so a drop can reset every
            // source before the refresh.
            hardwareSource.addListener(new GatedListener(new ResetOnDowngradeListener()));
            // The wrapper also listens to this manager itself; its onConnectionClassChanged keeps
            // any non-UNKNOWN value it receives, together with a timestamp.
            addListener(hardwareSource);
        }
    }

    public synchronized ConnectionClassSource getHardwareSource() {
        return hardwareSource;
    }

    public void setHttpSource(@NonNull ConnectionClassSource connectionClassSource) {
        synchronized (this) {
            httpSource = connectionClassSource;
            httpSource.addListener(new GatedListener(new ConnectionRefreshListener()));
        }
    }

    public synchronized ConnectionClassSource getHttpSource() {
        return httpSource;
    }

    public void setTestSource(@NonNull ConnectionClassSource connectionClassSource) {
        synchronized (this) {
            testSource = connectionClassSource;
            // This listener is not gated, so a test value refreshes the result even while stopped;
            // the test source is also left out of start, stop and resetSources.
            testSource.addListener(new ConnectionRefreshListener());
        }
    }

    private ConnectionQuality computeQuality() {
        ConnectionQuality facebookClass;
        ConnectionQuality hardwareClass;
        ConnectionQuality testClass;
        ConnectionQuality httpClass;
        ConnectionQuality result = ConnectionQuality.UNKNOWN;
        // The readings are taken together under the lock so a concurrent setter cannot swap a
        // source midway; the decision below runs unlocked.
        synchronized (this) {
            hardwareClass = qualityOf(hardwareSource);
            facebookClass = qualityOf(facebookSource);
            httpClass = qualityOf(httpSource);
            testClass = qualityOf(testSource);
        }
        // A known test value wins outright; otherwise, with light mode off, the result is
        // EXCELLENT whatever was measured.
        if (testClass != ConnectionQuality.UNKNOWN) {
            result = testClass;
        } else if (isNotLightMode()) {
            result = ConnectionQuality.EXCELLENT;
        } else if (facebookClass == ConnectionQuality.UNKNOWN && httpClass == ConnectionQuality.UNKNOWN) {
            result = hardwareClass;
        } else {
            // Otherwise the higher known value of facebook and HTTP is kept, in the enum order
            // POOR, MODERATE, GOOD, EXCELLENT; e.g. facebook MODERATE and HTTP GOOD give GOOD, and
            // facebook GOOD with HTTP UNKNOWN gives GOOD.
            if (facebookClass != ConnectionQuality.UNKNOWN) {
                result = facebookClass;
            }
            if (httpClass != ConnectionQuality.UNKNOWN && (result == ConnectionQuality.UNKNOWN
                    || (result != ConnectionQuality.UNKNOWN && result.compareTo(httpClass) < 0))) {
                result = httpClass;
            }
            NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (hardwareClass != ConnectionQuality.UNKNOWN) {
                    // On mobile a known hardware class caps a higher result to it; e.g. GOOD with
                    // hardware POOR gives POOR.
                    if (result != ConnectionQuality.UNKNOWN && result.compareTo(hardwareClass) > 0) {
                        result = hardwareClass;
                    }
                } else {
                    // On mobile with no hardware reading, a result below GOOD becomes
                    // hardwareClass, which is UNKNOWN here; e.g. MODERATE becomes UNKNOWN, while
                    // GOOD and EXCELLENT stay.
                    if (result != ConnectionQuality.UNKNOWN && result.compareTo(ConnectionQuality.GOOD) < 0) {
                        result = hardwareClass;
                    }
                }
            }
        }

        log.d("\t | Facebook class: "+ facebookClass +
                "\n\t | Http class: "+ httpClass +
                "\n\t | Hardware: "+ hardwareClass +
                "\n\t | Test preference: "+ testClass +
                "\n\t | Result: "+ result);
        return result;
    }

    private ConnectionQuality qualityOf(final ConnectionClassSource classSource) {
        return classSource == null ? ConnectionQuality.UNKNOWN : classSource.getQuality();
    }

    /**
     * Asks the ConfigurationProvider2 from the Locator on every call; it is package-private and
     * can be overridden.
     */
    boolean isNotLightMode() {
        return !Locator.from(getContext()).locate(ConfigurationProvider2.class).getConfiguration().isLightModeEnabled();
    }

    @VisibleForTesting
    void refresh() {
        setConnectionQuality(computeQuality());
    }

    @Override
    public void start() {
        // compareAndSet lets only one caller flip false to true, so repeated or concurrent start
        // calls start the sources once.
        if (started.compareAndSet(false, true)) {
            startSource(getFacebookSource());
            startSource(getHttpSource());
            startSource(getHardwareSource());
        }
    }

    @Override
    public void stop() {
        if (started.compareAndSet(true, false)) {
            stopSource(getFacebookSource());
            stopSource(getHttpSource());
            stopSource(getHardwareSource());
        }
    }

    private void startSource(@Nullable ConnectionClassSource source) {
        if (source != null) {
            source.start();
        }
    }

    private void stopSource(@Nullable ConnectionClassSource source) {
        if (source != null) {
            source.stop();
        }
    }

    /**
     * Resetting the hardware wrapper also zeroes its timestamp, which makes its stored value count
     * as expired on the next mobile read.
     */
    private void resetSources() {
        synchronized (this) {
            if (facebookSource != null) {
                facebookSource.reset();
            }
            if (httpSource != null) {
                httpSource.reset();
            }
            if (hardwareSource != null) {
                hardwareSource.reset();
            }
        }
    }

    /**
     * started is checked at delivery, so listeners registered before start stay silent until start
     * and go quiet again after stop.
     */
    private class GatedListener implements ConnectionClassListener {

        private final ConnectionClassListener delegate;

        GatedListener(ConnectionClassListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            if (started.get()) {
                delegate.onConnectionClassChanged(connectionQuality);
            }
        }
    }

    /**
     * getQuality here is this manager's published value. If it is UNKNOWN or ranks above the new
     * hardware value, all sources are reset before the refresh. E.g. published GOOD with hardware
     * POOR gives GOOD.compareTo(POOR) > 0, so a reset happens; published POOR with hardware GOOD
     * only refreshes.
     */
    private class ResetOnDowngradeListener implements ConnectionClassListener {

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            if (getQuality() == ConnectionQuality.UNKNOWN
                    || getQuality().compareTo(connectionQuality) > 0) {
                resetSources();
            }
            refresh();
        }
    }

    private class ConnectionRefreshListener implements ConnectionClassListener {

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            refresh();
        }
    }

    /**
     * Registration, reset, start and stop pass straight to the wrapped source; getQuality chooses
     * by network type between its live value, a cached one and a fixed one.
     */
    static class TimedConnectionClassManager extends MailRuConnectionClassManager implements ConnectionClassListener {

        @NonNull
        private final ConnectionClassSource source;
        private long maxAgeMillis;
        private long lastUpdateTime;
        private ConnectionQuality lastQuality = ConnectionQuality.UNKNOWN;

        protected TimedConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider, @NonNull ConnectionClassSource source, long maxAgeMillis) {
            super(context, networkInfoProvider);
            this.source = source;
            this.maxAgeMillis = maxAgeMillis;
        }

        @Override
        public void addListener(ConnectionClassListener connectionClassListener) {
            source.addListener(connectionClassListener);
        }

        @Override
        public void removeListener(ConnectionClassListener connectionClassListener) {
            source.removeListener(connectionClassListener);
        }

        @Override
        public void reset() {
            source.reset();
            lastUpdateTime = 0L;
        }

        @Override
        public void start() {
            source.start();
        }

        @Override
        public void stop() {
            source.stop();
        }

        /**
         * With no active network the live value is read. On mobile, the stored lastQuality is
         * returned until it is older than maxAgeMillis, then the live value is read; e.g. with
         * 300000 ms and a value stored 120000 ms ago, the stored one comes back. Other network
         * types always give MODERATE. Reading the live value does not update the timestamp.
         */
        @NonNull
        @Override
        public ConnectionQuality getQuality() {
            ConnectionQuality quality = null;
            final NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    final long now = System.currentTimeMillis();
                    if ((now - lastUpdateTime) > maxAgeMillis) {
                        quality = source.getQuality();
                    } else {
                        quality = lastQuality;
                    }
                } else {
                    quality = ConnectionQuality.MODERATE;
                }
            } else {
                quality = source.getQuality();
            }
            return quality;
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
            // UNKNOWN is ignored, keeping the last known value and its time.
            if (connectionQuality != ConnectionQuality.UNKNOWN) {
                lastUpdateTime = System.currentTimeMillis();
                lastQuality = connectionQuality;
            }
        }
    }
}
