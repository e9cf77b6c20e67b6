package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Counts the app's launches and the days it was used on, for the plates that show after so many
 * launches or on given days. Kept in the default shared preferences.
 */
public final class LaunchCounter {

    private static final String KEY_LAUNCHES = "launch_counter_launches";
    private static final String KEY_DAYS = "launch_counter_days";
    private static final String KEY_FIRST_DAY = "launch_counter_first_day";
    private static final String KEY_LAST_DAY = "launch_counter_last_day";

    private LaunchCounter() {
    }

    /**
     * Counts a launch, and a new day of use when the last launch was on another day.
     */
    public static synchronized void countLaunch(Context context) {
        SharedPreferences prefs = getPreferences(context);
        long today = today();
        SharedPreferences.Editor editor = prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        if (!prefs.contains(KEY_FIRST_DAY)) {
            editor.putLong(KEY_FIRST_DAY, today);
        }
        if (prefs.getLong(KEY_LAST_DAY, -1) != today) {
            editor.putLong(KEY_LAST_DAY, today).putInt(KEY_DAYS, prefs.getInt(KEY_DAYS, 0) + 1);
        }
        editor.apply();
    }

    public static int getLaunchCount(Context context) {
        return getPreferences(context).getInt(KEY_LAUNCHES, 0);
    }

    /**
     * The number of different days the app was launched on.
     */
    public static int getDaysCount(Context context) {
        return getPreferences(context).getInt(KEY_DAYS, 0);
    }

    /**
     * Today's place counted from the day of the first launch, which is day 1; 0 before any
     * launch.
     */
    public static int getDay(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.contains(KEY_FIRST_DAY) ? (int) (today() - prefs.getLong(KEY_FIRST_DAY, 0)) + 1 : 0;
    }

    /**
     * Days since the epoch in the device's time zone.
     */
    private static long today() {
        Calendar now = Calendar.getInstance();
        long offset = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
        return TimeUnit.MILLISECONDS.toDays(now.getTimeInMillis() + offset);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
