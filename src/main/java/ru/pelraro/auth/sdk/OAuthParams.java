package ru.pelraro.auth.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * The OAuth client settings an SDK sign-in runs with: the client, the scope it asks for, the URL
 * the code is sent back to and the page where the user signs in. They travel in the extras of a
 * sign-in request.
 */
public class OAuthParams {

    private static final String KEY_CLIENT_ID = "ru.pelraro.auth.sdk.EXTRA_CLIENT_ID";
    private static final String KEY_SCOPE = "ru.pelraro.auth.sdk.EXTRA_SCOPE";
    private static final String KEY_REDIRECT_URL = "ru.pelraro.auth.sdk.EXTRA_REDIRECT_URL";
    private static final String KEY_AUTH_URL = "ru.pelraro.auth.sdk.EXTRA_AUTH_URL";

    private final String mClientId;
    private final String mScope;
    private final String mRedirectUrl;
    private final String mAuthUrl;

    public OAuthParams(String clientId, String scope, String redirectUrl, String authUrl) {
        mClientId = clientId;
        mScope = scope;
        mRedirectUrl = redirectUrl;
        mAuthUrl = authUrl;
    }

    /**
     * The settings in a request's extras; null when the extras carry no client id, redirect URL
     * or sign-in page.
     */
    @Nullable
    public static OAuthParams getFromBundle(@Nullable Bundle extras) {
        if (extras == null || TextUtils.isEmpty(extras.getString(KEY_CLIENT_ID))
                || TextUtils.isEmpty(extras.getString(KEY_REDIRECT_URL))
                || TextUtils.isEmpty(extras.getString(KEY_AUTH_URL))) {
            return null;
        }
        return new OAuthParams(extras.getString(KEY_CLIENT_ID), extras.getString(KEY_SCOPE),
                extras.getString(KEY_REDIRECT_URL), extras.getString(KEY_AUTH_URL));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CLIENT_ID, mClientId);
        bundle.putString(KEY_SCOPE, mScope);
        bundle.putString(KEY_REDIRECT_URL, mRedirectUrl);
        bundle.putString(KEY_AUTH_URL, mAuthUrl);
        return bundle;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getAuthUrl() {
        return mAuthUrl;
    }
}
