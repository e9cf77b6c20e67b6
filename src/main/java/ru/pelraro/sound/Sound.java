package ru.pelraro.sound;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.Configuration;

/**
 * A sound the app plays on a user action: one of the platform's sound effects
 * ({@link android.media.AudioManager#playSoundEffect(int)}), switched by a key in the
 * configuration and by a check box in the sound settings.
 */
public class Sound {

    @NonNull
    private final Configuration.SoundKey mConfigKey;
    @NonNull
    private final String mPreferenceKey;
    private final int mEffectType;

    Sound(@NonNull Configuration.SoundKey configKey, @NonNull String preferenceKey, int effectType) {
        mConfigKey = configKey;
        mPreferenceKey = preferenceKey;
        mEffectType = effectType;
    }

    @NonNull
    public Configuration.SoundKey getConfigKey() {
        return mConfigKey;
    }

    @NonNull
    public String getPreferenceKey() {
        return mPreferenceKey;
    }

    public int getEffectType() {
        return mEffectType;
    }
}
