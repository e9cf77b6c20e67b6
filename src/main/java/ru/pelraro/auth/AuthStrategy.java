package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.authlib.R;
import ru.pelraro.authlib.resources.StringResources;
import ru.pelraro.auth.request.OAuthLoginCode;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * A sign-in through an outside provider's OAuth (O2) client: a strategy asks the provider's
 * sign-in host for a code ({@link #executeAuth}) and signs in with it on the OAuth web server
 * ({@link #authenticateWithCode}); an account signed in is added by the strategy's
 * {@link CompositeCommand}.
 */
public abstract class AuthStrategy {

    /**
     * @return extra data the strategy adds to its requests, or null
     */
    protected abstract Bundle getRequestExtras();

    /**
     * @return what adds the account signed in with these params
     */
    protected abstract CompositeCommand resolveAuthenticator(AuthParams2 authParams);

    protected abstract Bundle executeAuth(Context context, AuthParams authParams, Bundle options, String oauthErrorFragment,
                                          AuthParams2 o2Params) throws NetworkErrorException;

    /**
     * The OAuth web server the code is signed in with: the "goauth" sign-in host.
     */
    protected String getUrlToWebServer(Context context, Bundle options) {
        return new PreferenceHostProvider(context, "goauth", StringResources.goauthDefaultHost,
                StringResources.goauthHostPrefKey, options).getUrlBuilder().build().toString();
    }

    /**
     * Turns the code sign-in that has run into the AccountManager result: the account signed in,
     * error 22 for a code the server refused, or error 19 when the server could not be asked.
     */
    protected Bundle authenticateWithCode(Context context, AuthParams authParams, Bundle options, OAuthLoginCode command,
                                          AuthParams2 o2Params) throws NetworkErrorException {
        Bundle result = new Bundle();
        Object status = command.getResult();
        if (status instanceof CommandStatus.OK) {
            resolveAuthenticator(o2Params).handle(command, result);
            if (!result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, authParams.login);
            }
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        } else if (status instanceof CommandStatus.ERROR_INVALID_LOGIN) {
            result.putInt(AccountManager.KEY_ERROR_CODE, 22);
        } else {
            result.putInt(AccountManager.KEY_ERROR_CODE, 19);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.network_error));
        }
        return result;
    }
}
