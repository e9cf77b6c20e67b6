/*
 * Defines the app's fixed set of Sound instances and hands them out through static getters. Each
 * one pairs a configuration key, a settings check box key and a platform sound effect. SELECTION
 * and SELECT_ALL share the SELECT configuration key, so turning that key off silences both, while
 * each keeps its own check box.
 */
package ru.pelraro.sound;

import android.media.AudioManager;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.Configuration.SoundKey;

/**
 * The app's sounds; their preference keys are those of {@code R.xml.sound_preference}.
 */
public final class SoundEffects {

    private static final Sound MESSAGE_SENT =
            new Sound(SoundKey.SEND, "sound_message_sent", AudioManager.FX_KEYPRESS_RETURN);
    private static final Sound SELECTION =
            new Sound(SoundKey.SELECT, "sound_selection", AudioManager.FX_KEY_CLICK);
    private static final Sound SELECT_ALL =
            new Sound(SoundKey.SELECT, "sound_select_all", AudioManager.FX_KEYPRESS_STANDARD);
    private static final Sound REPORT =
            new Sound(SoundKey.ERROR, "sound_report", AudioManager.FX_KEYPRESS_INVALID);

    /**
     * Wraps each of the four constants above once, in the order they are declared.
     */
    private static final List<PreferenceSound> PREFERENCE_SOUNDS = Arrays.asList(
            new PreferenceSound(MESSAGE_SENT), new PreferenceSound(SELECTION),
            new PreferenceSound(SELECT_ALL), new PreferenceSound(REPORT));

    private SoundEffects() {
    }

    public static Sound messageSent() {
        return MESSAGE_SENT;
    }

    public static Sound selection() {
        return SELECTION;
    }

    /**
     * Returns the same instance as selection(), so both names play the same effect under the same
     * keys.
     */
    public static Sound selectionSound() {
        return SELECTION;
    }

    public static Sound selectAll() {
        return SELECT_ALL;
    }

    public static Sound reportSound() {
        return REPORT;
    }

    public static List<PreferenceSound> getPreferenceSounds() {
        return PREFERENCE_SOUNDS;
    }
}
