package ru.pelraro.mailapp;

import android.content.Context;
import android.preference.PreferenceManager;

import com.my.mail.R;

/**
 * Process-wide values that code without a Context reads. The application binds them once at
 * start with {@link #bind(Context)}.
 */
public final class AppBindings {

    public static volatile Settings settings;

    private AppBindings() {
    }

    public static void bind(Context context) {
        settings = new Settings(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ru.pelraro.preference_host_cookie", context.getString(R.string.cookie_default_host)));
    }

    /**
     * The bound values.
     */
    public static final class Settings {

        private final String cookieDomain;

        Settings(String cookieDomain) {
            this.cookieDomain = cookieDomain;
        }

        /**
         * The domain the session cookie of the web pages is set for.
         */
        public String getCookieDomain() {
            return cookieDomain;
        }
    }
}
