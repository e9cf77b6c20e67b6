package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tuning values of the mail loading that can be set in the app's default preferences; a value
 * that is absent reads as 0, and the loaders then use their own default.
 */
public class MailConfigProvider {

    static final String PREF_KEY_MAIL_CONTENT_QUEUE_LIMIT = "mail_content_queue_limit";

    private final SharedPreferences mPreferences;

    private MailConfigProvider(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static MailConfigProvider from(Context context) {
        return new MailConfigProvider(context);
    }

    /**
     * How many mail content loads may wait at once before the oldest is cancelled.
     */
    public int getMailContentQueueLimit() {
        return mPreferences.getInt(PREF_KEY_MAIL_CONTENT_QUEUE_LIMIT, 0);
    }
}
