/*
 * Gives Yandex accounts the same OAuth sign-in as the other providers. createCommand builds the
 * Yandex request from the password argument and the OAuth config for the account type.
 * buildLoginIntentBundle instead returns a KEY_INTENT bundle whose auth intent carries the OAuth
 * settings. applyCommandResult gives the finished request to the shared result handler.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.OAuthConfig;
import ru.pelraro.auth.request.YandexAuthRequest;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Auth strategy for the Yandex authentication method with OAuth protocol
 */
@LogConfig(logLevel = Level.V, logTag = "YandexAuthStrategy")
class YandexAuthStrategy extends AbstractAuthStrategy {

    private static final Log log = Log.getLog(YandexAuthStrategy.class);

    public YandexAuthStrategy(Authenticator.AuthenticatorConfig config, CompositeCommand resultHandler) {
        super(config, resultHandler);
    }

    @Override
    protected Command<?, ?> createCommand(AuthParams authParams, Context context, String password, Bundle options) {
        // The configuration is resolved from both the account type and the context, each time a
        // command is built.
        OAuthConfig oAuthConfig = getConfig().getOAuthConfig(authParams.accountType, context);
        return AuthCommandFactory.createYandexCommand(context, createSignedRequestParams(context, options), password, oAuthConfig, options);
    }

    @Override
    @NonNull
    public Bundle buildLoginIntentBundle(Context context, AuthParams authParams) {
        OAuthConfig oAuthConfig = getConfig().getOAuthConfig(authParams.accountType, context);
        Bundle result = new Bundle();
        Intent intent = Authenticator.getAuthIntent(context.getPackageName()).putExtra("authAccount", authParams.login);
        // The settings go under the Yandex refresh-token extra key, so the login screen can tell
        // this provider apart from Yahoo.
        intent.putExtra("login_extra_yandex_refresh_token", buildOAuthParams(authParams, oAuthConfig));
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    private Bundle buildOAuthParams(AuthParams authParams, OAuthConfig oAuthConfig) {
        Bundle oauth2Params = new Bundle();
        // The user's login is the OAuth login hint; the client id, secret, redirect URI, endpoints
        // and scope come straight from the config.
        oauth2Params.putString("oauth2_login_hint", authParams.login);
        oauth2Params.putString("oauth2_account_type", authParams.accountType);
        oauth2Params.putString("oauth2_client_id", oAuthConfig.getClientId());
        oauth2Params.putString("oauth2_secret_id", oAuthConfig.getSecretId());
        oauth2Params.putString("oauth2_redirect_uri", oAuthConfig.getRedirectUri());
        oauth2Params.putString("oauth2_auth_url", oAuthConfig.getAuthUrl());
        oauth2Params.putString("oauth2_token_url", oAuthConfig.getTokenUrl());
        oauth2Params.putString("oauth2_scope", oAuthConfig.getScope());
        return oauth2Params;
    }

    @Override
    public void applyCommandResult(Command<?, ?> callback, Bundle options) {
        // The cast means this strategy can only be handed YandexAuthRequest commands; any other
        // type throws ClassCastException.
        resultHandler.handle((YandexAuthRequest) callback, options);
    }
}
