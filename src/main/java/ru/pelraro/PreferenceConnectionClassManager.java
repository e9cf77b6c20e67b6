/*
 * Publishes a connection quality taken from the default SharedPreferences entry
 * "test_signal_quality" and follows changes to it while registered. The constructor calls start,
 * which registers the listener and immediately reads the current value, so the quality is set from
 * creation; stop unregisters.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

public class PreferenceConnectionClassManager extends MailRuConnectionClassManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected PreferenceConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
        start();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("test_signal_quality".equals(key)) {
            // A missing key reads as UNKNOWN; a stored string that is not an enum constant name
            // makes valueOf throw IllegalArgumentException.
            ConnectionQuality current = ConnectionQuality.valueOf(sharedPreferences.getString(key, ConnectionQuality.UNKNOWN.name()));
            // setConnectionQuality runs only when the value actually differs.
            if (getQuality() != current) {
                setConnectionQuality(current);
            }
        }
    }

    @Override
    public void start() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(preferences, "test_signal_quality");
    }

    @Override
    public void stop() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }
}
