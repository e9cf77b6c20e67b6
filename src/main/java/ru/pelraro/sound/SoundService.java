/*
 * Plays a Sound after checking it against two switches and the ringer mode. The configuration and
 * the default shared preferences are read anew on each call, so a change takes effect on the next
 * play. Callers get the instance from the Locator through from() or getInstance(), and it holds
 * only the application context.
 */
package ru.pelraro.sound;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Plays the app's sounds: a sound is played only when the configuration enables its key, its
 * check box in the sound settings is on and the phone's ringer is not silenced.
 */
@LogConfig(logLevel = Level.D, logTag = "SoundService")
public class SoundService {

    private static final Log LOG = Log.getLog(SoundService.class);

    private final Context mContext;

    public SoundService(Context context) {
        // Keeping the application context stops the service from holding on to the screen that
        // built it.
        mContext = context.getApplicationContext();
    }

    public static SoundService from(Context context) {
        return Locator.from(context).locate(SoundService.class);
    }

    public static SoundService getInstance(Context context) {
        return from(context);
    }

    public void play(Sound sound) {
        if (!isEnabled(sound)) {
            LOG.d("Sound " + sound.getPreferenceKey() + " is off");
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both skip the effect; only the normal ringer mode plays it.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.playSoundEffect(sound.getEffectType());
        }
    }

    boolean isEnabled(Sound sound) {
        // The check box defaults to true, so a key never saved in the preferences counts as on and
        // only the configuration can silence the sound.
        return ConfigurationProvider2.from(mContext).getConfiguration().getEnabledSounds().contains(sound.getConfigKey())
                && PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(sound.getPreferenceKey(), true);
    }
}
