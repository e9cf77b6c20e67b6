/*
 * Stores one persistent boolean flag per command in the app's default SharedPreferences under the
 * lowercased suffix plus "_is_executed"; markExecuted and clearExecuted write it with apply, and
 * isExecuted reads it, defaulting to false.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlateClearCommand {

    private final String keyPrefix;

    private final SharedPreferences preferences;

    public PlateClearCommand(Context context, String commandSuffix) {
        // For the suffix "Promo" the key becomes "promo_is_executed".
        keyPrefix = commandSuffix.toLowerCase();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void markExecuted() {
        preferences.edit().putBoolean(executedKey(), true).apply();
    }

    public void clearExecuted() {
        preferences.edit().putBoolean(executedKey(), false).apply();
    }

    public boolean isExecuted() {
        return preferences.getBoolean(executedKey(), false);
    }

    private String executedKey() {
        return keyFor("_is_executed");
    }

    private String keyFor(String key) {
        return keyPrefix + key;
    }
}
