/*
 * Counts one process's session figures (UI visibility, errors seen, crashes and seven API and ad
 * traffic totals) behind synchronized accessors. Values start in an in-memory Bundle. The first
 * persistSession call switches to SharedPreferences. If any counter those preferences still hold
 * from the previous run is non-zero, it reports that session as an analytics event, then
 * overwrites them with this run's values. From then on every update is written straight to
 * preferences. Traffic is reported as 50 KB ranges, not exact byte counts.
 */
package ru.pelraro.util.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;

public class SessionTrackerImpl extends SessionTracker {

    private static final String KEY_ERRORS = "errors_seen_by_user";
    private static final String KEY_CRASHES = "app_crashed";
    private static final String KEY_WAS_UI = "was_in_ui";

    private static final String KEY_API_TX = "api_tx";
    private static final String KEY_API_TX_SEND = "api_tx_send";
    private static final String KEY_API_RX = "api_rx";
    private static final String KEY_AD_SLOT_RX = "ad_slot_rx";
    private static final String KEY_AD_SLOT_TX = "ad_slot_tx";
    private static final String KEY_AD_LINK_RX = "ad_link_rx";
    private static final String KEY_AD_LINK_TX = "ad_link_tx";

    static class TrafficBucketFormatter {

        /**
         * Bucket width is 51,200 bytes, and labels count in KB steps of 50.
         */
        static final int BUCKET_SIZE_BYTES = 50 * 1024; //50 kb
        static final int MAX_BUCKETS_COUNT = 98; //above '> 5 mb'

        /**
         * The Long is unboxed, so null is not allowed. Zero and negative counts give "0".
         * Otherwise the label is the bucket's KB range: 120,000 bytes is bucket 2 and gives
         * "100-150". Bucket 97 is the last ranged one ("4850-4900"). From 98 × 51,200 = 5,017,600
         * bytes the label is "> 5 MB".
         */
        public String formatRange(Long bytesCount) {
            String description = "0";
            if (bytesCount > 0) {
                long bucket = (bytesCount / BUCKET_SIZE_BYTES);
                if (bucket > MAX_BUCKETS_COUNT - 1) {
                    description = "> 5 MB";
                } else {
                    bucket *= 50; //bucket start in kb
                    description = bucket + "-" + (bucket + 50);
                }
            }

            return description;
        }

        /**
         * Always false, so these formatters never suppress the event in reportSession.
         */
        public boolean isOverLimit() {
            return false;
        }
    }

    /**
     * Key-value store behind the tracker; both implementations return 0 or false for a key never
     * written.
     */
    private interface SessionStorage {
        void putInt(String key, int value);
        int getInt(String key);

        void putLong(String key, long value);
        long getLong(String key);

        void putBoolean(String key, boolean value);
        boolean getBoolean(String key);

        void copyFrom(@NonNull SessionStorage other);

        class MemorySessionStorage implements SessionStorage {

            /**
             * Backed by a Bundle, so every counter vanishes with the process unless persistSession
             * copies it to preferences.
             */
            private final Bundle bundle = new Bundle();

            @Override
            public void putInt(String key, int value) {
                bundle.putInt(key, value);
            }

            @Override
            public int getInt(String key) {
                return bundle.getInt(key, 0);
            }

            @Override
            public void putLong(String key, long value) {
                bundle.putLong(key, value);
            }

            @Override
            public long getLong(String key) {
                return bundle.getLong(key, 0);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                bundle.putBoolean(key, value);
            }

            @Override
            public boolean getBoolean(String key) {
                return bundle.getBoolean(key, false);
            }

            @Override
            public void copyFrom(@NonNull SessionStorage other) {
                // The memory store is only ever the source of a copy; the tracker only calls
                // copyFrom on preferences storage.
                throw new RuntimeException("Should not sync memory with preferences");
            }
        }

        class PreferencesSessionStorage implements SessionStorage {

            private final SharedPreferences prefs;

            PreferencesSessionStorage(@NonNull Context context) {
                // The file is shared by every instance in the app process, and it is what carries
                // a session across restarts.
                this.prefs = context.getSharedPreferences("session_tracker_prefs", Context.MODE_PRIVATE);
            }

            @Override
            public void putInt(String key, int value) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                this.prefs.edit().putInt(key, value).apply();
            }

            @Override
            public int getInt(String key) {
                return this.prefs.getInt(key, 0);
            }

            @Override
            public void putLong(String key, long value) {
                this.prefs.edit().putLong(key, value).apply();
            }

            @Override
            public long getLong(String key) {
                return this.prefs.getLong(key, 0);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                this.prefs.edit().putBoolean(key, value).apply();
            }

            @Override
            public boolean getBoolean(String key) {
                return this.prefs.getBoolean(key, false);
            }

            @Override
            public void copyFrom(@NonNull SessionStorage other) {
                // One batched edit writes all ten keys from the other store, so values left from
                // an earlier run are replaced, not added to.
                this.prefs.edit()
                        .putBoolean(KEY_WAS_UI, other.getBoolean(KEY_WAS_UI))
                        .putInt(KEY_ERRORS, other.getInt(KEY_ERRORS))
                        .putInt(KEY_CRASHES, other.getInt(KEY_CRASHES))
                        .putLong(KEY_API_RX, other.getLong(KEY_API_RX))
                        .putLong(KEY_API_TX, other.getLong(KEY_API_TX))
                        .putLong(KEY_API_TX_SEND, other.getLong(KEY_API_TX_SEND))
                        .putLong(KEY_AD_SLOT_RX, other.getLong(KEY_AD_SLOT_RX))
                        .putLong(KEY_AD_SLOT_TX, other.getLong(KEY_AD_SLOT_TX))
                        .putLong(KEY_AD_LINK_RX, other.getLong(KEY_AD_LINK_RX))
                        .putLong(KEY_AD_LINK_TX, other.getLong(KEY_AD_LINK_TX))
                .apply();
            }
        }
    }

    @NonNull
    private final Context context;
    /**
     * Swapped once, from memory to preferences, by persistSession; every read and write goes
     * through whichever store is current.
     */
    private SessionStorage storage = new SessionStorage.MemorySessionStorage();

    public SessionTrackerImpl(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Reads the current storage, so during reportSession it reflects the previous run's session.
     */
    public synchronized boolean wasInUi() {
        return storage.getBoolean(KEY_WAS_UI);
    }

    @Override
    public synchronized void markUiVisible() {
        storage.putBoolean(KEY_WAS_UI, true);
    }

    public synchronized int getErrorsSeen() {
        return storage.getInt(KEY_ERRORS);
    }

    @Override
    public synchronized void incrementErrorsSeen() {
        accumulateInt(KEY_ERRORS, 1);
    }

    public synchronized int getAppCrashes() {
        return storage.getInt(KEY_CRASHES);
    }

    @Override
    public void onAppCrashed() {
        // Persisting first means the crash count below is written to preferences and survives the
        // process; the next run's persistSession reports it.
        persistSession();
        synchronized (this) {
            accumulateInt(KEY_CRASHES, 1);
        }
    }

    public synchronized long getApiRx() {
        return storage.getLong(KEY_API_RX);
    }

    public synchronized long getApiTx() {
        return storage.getLong(KEY_API_TX);
    }

    public synchronized long getApiTxSend() {
        return storage.getLong(KEY_API_TX_SEND);
    }

    @Override
    public synchronized void addApiTxBytes(long bytesCount) {
        accumulateLong(KEY_API_TX, bytesCount);
    }

    @Override
    public synchronized void addApiTxSendBytes(long bytesCount) {
        accumulateLong(KEY_API_TX_SEND, bytesCount);
    }

    @Override
    public synchronized void addApiRxBytes(long bytesCount) {
        accumulateLong(KEY_API_RX, bytesCount);
    }

    public synchronized long getAdSlotRx() {
        return storage.getLong(KEY_AD_SLOT_RX);
    }

    public synchronized long getAdSlotTx() {
        return storage.getLong(KEY_AD_SLOT_TX);
    }

    @Override
    public synchronized void addAdSlotTxBytes(long bytesCount) {
        accumulateLong(KEY_AD_SLOT_TX, bytesCount);
    }

    @Override
    public synchronized void addAdSlotRxBytes(long bytesCount) {
        accumulateLong(KEY_AD_SLOT_RX, bytesCount);
    }

    public synchronized long getAdLinkRx() {
        return storage.getLong(KEY_AD_LINK_RX);
    }

    public synchronized long getAdLinkTx() {
        return storage.getLong(KEY_AD_LINK_TX);
    }

    @Override
    public synchronized void addAdLinkTxBytes(long bytesCount) {
        accumulateLong(KEY_AD_LINK_TX, bytesCount);
    }

    @Override
    public synchronized void addAdLinkRxBytes(long bytesCount) {
        accumulateLong(KEY_AD_LINK_RX, bytesCount);
    }

    /**
     * Callers must hold the tracker's lock, because the read and the write are separate steps;
     * each caller in this class is synchronized.
     */
    private void accumulateLong(String key, long value) {
        final long oldValue = storage.getLong(key);
        storage.putLong(key, oldValue + value);
    }

    private void accumulateInt(String key, int value) {
        final int oldValue = storage.getInt(key);
        storage.putInt(key, oldValue + value);
    }

    @Override
    public synchronized void persistSession() {
        // Only the first call does anything; later calls find preferences storage and return.
        if (storage instanceof SessionStorage.MemorySessionStorage) {
            final SessionStorage oldStorage = storage;
            this.storage = new SessionStorage.PreferencesSessionStorage(this.context);
            // Getters here read the preferences before copyFrom, so the report holds the session
            // that the previous process persisted; copyFrom then starts this one's.
            if (hasPendingData()) {
                reportSession(this.context, getErrorsSeen(), getAppCrashes(),
                        getApiRx(), getApiTx(), getApiTxSend(),
                        getAdSlotRx(), getAdSlotTx(), getAdLinkRx(), getAdLinkTx());
            }
            // Copies this run's in-memory figures over the previous run's. From here on,
            // preferences hold the current session and later updates accumulate on top of them.
            storage.copyFrom(oldStorage);
        }
    }

    /**
     * Goes through the getters, so it reads the current storage; the UI flag alone does not count
     * as data to report.
     */
    private boolean hasPendingData() {
        return getApiTx() != 0 || getApiTxSend() != 0 || getApiRx() != 0 ||
                getAdSlotTx() != 0 || getAdSlotRx() != 0 ||
                getAdLinkRx() != 0 || getAdLinkTx() != 0 ||
                getAppCrashes() != 0 || getErrorsSeen() != 0;
    }

    /**
     * Chooses between the user and background event names by the UI flag of the storage that is
     * current at call time.
     */
    String getSessionTypeName() {
        return wasInUi() ? "UserSessionComplete_Event" : "BackgroundSessionComplete_Event";
    }

    /**
     * The arguments are the previous session's totals. Each traffic figure gets its own formatter
     * and the over-limit flags are OR-ed together, so one flagged value would drop the whole
     * event, although this formatter never raises the flag.
     */
    @Analytics
    private void reportSession(Context context, int errorsSeen, int appCrashes, Long apiTotalRx, Long apiTotalTx, Long apiTotalTxSend,
                               Long adTotalSlotsRx, Long adTotalSlotsTx, Long adTotalLinksRx, Long adTotalLinksTx){
        // The session type name already ends in "_Event", so it is used as the event name.
        final String eventName = "" + getSessionTypeName();
        // LinkedHashMap keeps the details in the order they are put.
        Map<String, String> eventDetails = new LinkedHashMap<>();
        eventDetails.put("errors_count", String.valueOf(errorsSeen));
        eventDetails.put("app_crashes", String.valueOf(appCrashes));

        final TrafficBucketFormatter apiTotalRxFormatter = new TrafficBucketFormatter();
        eventDetails.put("api_rx", String.valueOf(apiTotalRxFormatter.formatRange(apiTotalRx)));
        boolean eventThrottled;
        eventThrottled = apiTotalRxFormatter.isOverLimit();

        final TrafficBucketFormatter apiTotalTxFormatter = new TrafficBucketFormatter();
        eventDetails.put("api_tx", String.valueOf(apiTotalTxFormatter.formatRange(apiTotalTx)));

        eventThrottled = eventThrottled || apiTotalTxFormatter.isOverLimit();

        final TrafficBucketFormatter apiTotalTxSendFormatter = new TrafficBucketFormatter();
        eventDetails.put("api_tx_send", String.valueOf(apiTotalTxSendFormatter.formatRange(apiTotalTxSend)));
        eventThrottled = eventThrottled || apiTotalTxSendFormatter.isOverLimit();

        final TrafficBucketFormatter adTotalSlotsRxFormatter = new TrafficBucketFormatter();
        eventDetails.put("ad_slot_rx", String.valueOf(adTotalSlotsRxFormatter.formatRange(adTotalSlotsRx)));
        eventThrottled = eventThrottled || adTotalSlotsRxFormatter.isOverLimit();

        final TrafficBucketFormatter adTotalSlotsTxFormatter =new TrafficBucketFormatter();
        eventDetails.put("ad_slot_tx", String.valueOf(adTotalSlotsTxFormatter.formatRange(adTotalSlotsTx)));
        eventThrottled = eventThrottled || adTotalSlotsTxFormatter.isOverLimit();

        final TrafficBucketFormatter adTotalLinksRxFormatter = new TrafficBucketFormatter();
        eventDetails.put("ad_link_rx", String.valueOf(adTotalLinksRxFormatter.formatRange(adTotalLinksRx)));
        eventThrottled = eventThrottled || adTotalLinksRxFormatter.isOverLimit();

        final TrafficBucketFormatter adTotalLinksTxFormatter = new TrafficBucketFormatter();
        eventDetails.put("ad_link_tx", String.valueOf(adTotalLinksTxFormatter.formatRange(adTotalLinksTx)));
        eventThrottled = eventThrottled || adTotalLinksTxFormatter.isOverLimit();

        // Exempt contexts skip only the logging; their counts are still copied over in
        // persistSession.
        if (!(context instanceof AnalyticsExempt) && !eventThrottled) {
            AnalyticsTracker.from(context).logEvent(eventName, eventDetails);
        }
    }
}
