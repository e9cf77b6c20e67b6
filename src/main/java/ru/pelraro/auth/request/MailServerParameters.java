package ru.pelraro.auth.request;

import android.net.Uri;

/**
 * The sign-in server to use instead of the one in the settings, passed to the login screen with
 * {@link ru.pelraro.auth.Message.Id#SERVER_PARAMS}.
 */
public class MailServerParameters {

    private final String mScheme;
    private final String mHost;

    public MailServerParameters(String scheme, String host) {
        mScheme = scheme;
        mHost = host;
    }

    public Uri.Builder getUrlBuilder() {
        return new Uri.Builder().scheme(mScheme).encodedAuthority(mHost);
    }
}
