package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.OAuthConfig;

/**
 * What an outside-provider (O2) sign-in needs beyond the login: where the app's OAuth client
 * settings for a login come from.
 */
public class AuthParams2 {

    private final OauthParamsProvider mOauthParamsProvider;

    public AuthParams2(OauthParamsProvider oauthParamsProvider) {
        mOauthParamsProvider = oauthParamsProvider;
    }

    public OauthParamsProvider getOauthParamsProvider() {
        return mOauthParamsProvider;
    }

    /**
     * Gives the OAuth client settings to sign a login in with.
     */
    public interface OauthParamsProvider {

        OAuthConfig getParams(String login, Context context);
    }
}
