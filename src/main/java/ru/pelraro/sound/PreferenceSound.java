package ru.pelraro.sound;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.ConfigurationProvider2;

/**
 * A sound with its own switch in the sound settings (the check box under {@link #getKey()}).
 */
public class PreferenceSound {

    @NonNull
    private final Sound mPreset;

    PreferenceSound(@NonNull Sound preset) {
        mPreset = preset;
    }

    @NonNull
    public String getKey() {
        return mPreset.getPreferenceKey();
    }

    /**
     * The sound played when the user switches it on.
     */
    @NonNull
    public Sound preset() {
        return mPreset;
    }

    public boolean isEnabledInConfig(Context context) {
        return ConfigurationProvider2.from(context).getConfiguration().getEnabledSounds()
                .contains(mPreset.getConfigKey());
    }
}
