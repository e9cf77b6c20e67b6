package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The store the app was installed from when it first ran, sent with the configuration request
 * next to the current one: taken from the current store on the first call and kept after.
 */
public class FirstRunTypeProvider {

    static final String PREF_KEY_FIRST_RUN_TYPE = "first_run_type";

    private static final String CURRENT_RUN_TYPE = "google";

    private final SharedPreferences mPreferences;

    private FirstRunTypeProvider(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static FirstRunTypeProvider from(Context context) {
        return new FirstRunTypeProvider(context);
    }

    public synchronized String getFirstRunType() {
        String type = mPreferences.getString(PREF_KEY_FIRST_RUN_TYPE, null);
        if (type == null) {
            type = CURRENT_RUN_TYPE;
            mPreferences.edit().putString(PREF_KEY_FIRST_RUN_TYPE, type).apply();
        }
        return type;
    }
}
