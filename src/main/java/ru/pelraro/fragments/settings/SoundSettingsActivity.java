/*
 * Sound settings screen loaded from the sound_preference XML. For each sound that SoundEffects
 * lists, the screen either keeps its preference or removes it from the "sound_settings" screen
 * when its configuration disables it. A kept preference gets a listener that plays a sample when
 * the option is switched on.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.sound.PreferenceSound;
import ru.pelraro.sound.SoundEffects;
import ru.pelraro.sound.SoundService;

public class SoundSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.SoundSettingsActivity");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sound_preference);
        getActionBar().setTitle(getString(R.string.mapp_set_sound));
        final PreferenceScreen soundSettings = (PreferenceScreen) findPreference("sound_settings");
        for (PreferenceSound sound : SoundEffects.getPreferenceSounds()) {
            // Every listed sound needs a preference with the same key in the XML, because the
            // listener and removal calls below use the found object.
            final Preference preference = findPreference(sound.getKey());
            if (sound.isEnabledInConfig(this)) {
                preference.setOnPreferenceChangeListener(new PresetChangeListener(this, sound));
            } else {
                // Removal only hides the option on this screen; the value stored under its key is
                // left as it was.
                soundSettings.removePreference(preference);
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.SoundSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.SoundSettingsActivity");
        super.onStart();
    }

    /**
     * Holds only the activity context and the sound it was made for; there is one instance per
     * kept preference.
     */
    private static class PresetChangeListener implements Preference.OnPreferenceChangeListener {
        private final PreferenceSound sound;
        private final Context context;

        PresetChangeListener(Context context, PreferenceSound sound) {
            this.sound = sound;
            this.context = context;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Assumes the preference reports a Boolean, as a checkbox or switch does; any other
            // value type fails the cast.
            boolean isChecked = (boolean) newValue;
            if (isChecked) {
                // Plays the preset only when the option is turned on, as a preview; turning it off
                // is silent.
                SoundService.from(context).play(sound.preset());
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    }

}
