package ru.pelraro.registration;

import android.content.SharedPreferences;

/**
 * What the welcome screen reports once: whether the account was just registered and how the user
 * entered (0: nothing to report, 2: signed in, 3: signed in to one more account). Kept in the
 * default preferences until the report consumes it.
 */
public class Statistic {

    private static final String KEY_REGISTRATION = "statistic_registration_flag";
    private static final String KEY_ENTER_TYPE = "statistic_enter_type";

    private Statistic() {
    }

    public static boolean getRegistrationFlag(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_REGISTRATION, false);
    }

    public static void setRegistrationFlag(SharedPreferences prefs, boolean registered) {
        prefs.edit().putBoolean(KEY_REGISTRATION, registered).apply();
    }

    public static int getEnterType(SharedPreferences prefs) {
        return prefs.getInt(KEY_ENTER_TYPE, 0);
    }

    public static void setEnterType(SharedPreferences prefs, int enterType) {
        prefs.edit().putInt(KEY_ENTER_TYPE, enterType).apply();
    }
}
