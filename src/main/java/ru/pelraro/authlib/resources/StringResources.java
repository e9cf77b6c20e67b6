package ru.pelraro.authlib.resources;

import com.my.mail.R;

/**
 * String resources of the OAuth code. ExternalO2AuthStrategy hands {@link #goauthDefaultHost} to
 * PreferenceHostProvider as the scheme resource and {@link #goauthHostPrefKey} as the host one, so
 * they hold the default scheme and host of the "goauth" API in that order.
 */
public final class StringResources {

    public static final int oauthAuthError = R.string.oauth_auth_error;
    public static final int goauthDefaultHost = R.string.goauth_default_scheme;
    public static final int goauthHostPrefKey = R.string.goauth_default_host;

    private StringResources() {
    }
}
