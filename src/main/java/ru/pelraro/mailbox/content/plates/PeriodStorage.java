package ru.pelraro.mailbox.content.plates;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a plate rule keeps its numbers (counters, times, versions) under the names it chooses,
 * for one section (a plate) and one registry (an event).
 */
public interface PeriodStorage {

    long getLong(String name, long defaultValue);

    void putLong(String name, long value);

    /**
     * The version code of the app that the stored values belong to.
     */
    long getAppVersion();

    /**
     * Kept in the default shared preferences, so it outlives the process.
     */
    class PreferenceStorage implements PeriodStorage {

        private final String mPrefix;
        private final SharedPreferences mPreferences;
        private final Context mContext;

        public PreferenceStorage(String sectionName, String registryId, Context context) {
            mPrefix = "plate_rule_" + sectionName + "_" + registryId + "_";
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            mContext = context;
        }

        @Override
        public long getAppVersion() {
            try {
                return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("The app's own package is not installed", e);
            }
        }

        @Override
        public long getLong(String name, long defaultValue) {
            return mPreferences.getLong(mPrefix + name, defaultValue);
        }

        @Override
        public void putLong(String name, long value) {
            mPreferences.edit().putLong(mPrefix + name, value).apply();
        }
    }

    /**
     * Kept in memory for as long as the process lives: one app session.
     */
    class InMemoryStorage implements PeriodStorage {

        private static final Map<String, Long> VALUES = new HashMap<>();

        private final String mPrefix;

        public InMemoryStorage(String sectionName, String registryId) {
            mPrefix = sectionName + "_" + registryId + "_";
        }

        /**
         * The values live no longer than the process, which runs one version only.
         */
        @Override
        public long getAppVersion() {
            return 0;
        }

        @Override
        public long getLong(String name, long defaultValue) {
            synchronized (VALUES) {
                Long value = VALUES.get(mPrefix + name);
                return value == null ? defaultValue : value;
            }
        }

        @Override
        public void putLong(String name, long value) {
            synchronized (VALUES) {
                VALUES.put(mPrefix + name, value);
            }
        }
    }
}
