package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.util.push.NotificationSound;

/**
 * The choice of the notification sound: the stored value is the name of a
 * {@link NotificationSound.Sound}, the app's default sound until the user picks another.
 */
public class NotificationSoundPreference extends ListPreference {

    public NotificationSoundPreference(Context context) {
        super(context);
        init(context);
    }

    public NotificationSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        NotificationSound.Sound[] sounds = NotificationSound.Sound.values();
        CharSequence[] entries = new CharSequence[sounds.length];
        CharSequence[] values = new CharSequence[sounds.length];
        for (int i = 0; i < sounds.length; i++) {
            entries[i] = context.getString(sounds[i].getTitleId());
            values[i] = sounds[i].name();
        }
        setEntries(entries);
        setEntryValues(values);
        setDefaultValue(new NotificationSound().getDefaultSound(context).name());
    }
}
