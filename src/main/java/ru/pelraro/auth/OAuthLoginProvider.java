/*
 * OAuth sign-in strategy: both entry points look up the OAuthConfig for the account type, then
 * either build an OAuth command from it or pack its settings into a login intent.
 * buildLoginIntentBundle follows the AccountManager convention of returning KEY_INTENT, so the
 * caller launches the auth screen with the account name and a nested bundle of OAuth2 settings.
 * applyCommandResult passes a finished command to the shared resultHandler.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.OAuthConfig;
import ru.pelraro.auth.request.OAuthRequest;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.util.log.Log;

class OAuthLoginProvider extends AbstractAuthStrategy {

    private static final Log log = Log.getLog(OAuthLoginProvider.class);

    public OAuthLoginProvider(Authenticator.AuthenticatorConfig config, CompositeCommand processor) {
        super(config, processor);
    }

    @Override
    protected Command<?, ?> createCommand(AuthParams authParams, Context context, String name, Bundle result) {
        OAuthConfig configuration = getConfig().getOAuthConfig(authParams.accountType, context);
        // The same result bundle is used to derive the signed request parameters and is also
        // handed to the command itself.
        return AuthCommandFactory.createOAuthCommand(context, createSignedRequestParams(context, result), name, configuration, result);
    }

    @NonNull
    @Override
    public Bundle buildLoginIntentBundle(Context context, AuthParams authParams) {
        OAuthConfig configuration = getConfig().getOAuthConfig(authParams.accountType, context);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, Authenticator.getAuthIntent(context.getPackageName())
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, authParams.account)
                .putExtra("login_extra_outlook_refresh_token", buildOAuth2Params(authParams, configuration)));
        return result;
    }

    /**
     * Copies six OAuthConfig values plus the account type under "oauth2_" keys; the bundle travels
     * as an extra of the login intent.
     */
    private Bundle buildOAuth2Params(AuthParams authParams, OAuthConfig configuration) {
        Bundle oauthParams = new Bundle();
        oauthParams.putString("oauth2_account_type", authParams.accountType);
        oauthParams.putString("oauth2_client_id", configuration.getClientId());
        oauthParams.putString("oauth2_secret_id", configuration.getSecretId());
        oauthParams.putString("oauth2_redirect_uri", configuration.getRedirectUri());
        oauthParams.putString("oauth2_auth_url", configuration.getAuthUrl());
        oauthParams.putString("oauth2_token_url", configuration.getTokenUrl());
        oauthParams.putString("oauth2_scope", configuration.getScope());
        return oauthParams;
    }

    @Override
    public void applyCommandResult(Command<?, ?> command, Bundle result) {
        // Every command reaching here must be an OAuthRequest; any other Command type fails the
        // cast with ClassCastException.
        resultHandler.handle((OAuthRequest) command, result);
    }
}
