/*
 * Runs a two-step OAuth sign-in: a subclass builds the code request, `executeAuth` runs it through
 * `AuthCommandFactory`, and on an OK status the returned code is sent to the web server in an
 * `OAuthLoginCode` request before `authenticateWithCode` finishes the login. Any non-OK status
 * from the first step ends the flow with a bundle holding error code 22 and a localized message.
 */
package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.authlib.resources.StringResources;
import ru.pelraro.auth.request.OAuthCodeRequestBase;
import ru.pelraro.auth.request.OAuthLoginCode;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalO2AuthStrategy")
public abstract class ExternalO2AuthStrategy extends AuthStrategy {
    private static final Log log = Log.getLog(ExternalO2AuthStrategy.class);
    /**
     * Set once in the constructor; `resolveAuthenticator` returns it whatever params it is given.
     */
    private final CompositeCommand authenticator;
    abstract OAuthCodeRequestBase createOAuthRequest(Context context, AuthParams authParams, String termsAgreementVersion, AuthParams2 authParams2, Bundle intent);

    public ExternalO2AuthStrategy(CompositeCommand authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    protected Bundle getRequestExtras() {
        return null;
    }

    @Override
    protected CompositeCommand resolveAuthenticator(AuthParams2 authParams) {
        return getAuthenticator();
    }

    @Override
    protected Bundle executeAuth(Context context, AuthParams authParams, Bundle intent, String oauthErrorFragment, AuthParams2 o2Params) throws NetworkErrorException {
        OAuthCodeRequestBase oAuthRequest = createOAuthRequest(context, authParams, oauthErrorFragment, o2Params, intent);
        CommandStatus<?> codeExch = AuthCommandFactory.executeRequest(oAuthRequest, intent);
        Bundle data;
        // Only `CommandStatus.OK` continues; every other status, including errors and
        // cancellations, maps to the same error bundle.
        if (codeExch instanceof CommandStatus.OK) {
            data = processOkResult(context, authParams, intent, o2Params, codeExch);
        } else {
            data = new Bundle();
            data.putInt("errorCode", 22);
            data.putString("errorMessage", context.getString(StringResources.oauthAuthError));
        }
        return data;
    }

    private Bundle processOkResult(Context context, AuthParams authParams, Bundle intent, AuthParams2 o2Params, CommandStatus<?> codeExch)
            throws NetworkErrorException {
        // The OK payload must be a String code; any other type makes this cast throw
        // `ClassCastException`.
        String code = (String) codeExch.getData();
        String urlToWebServer = getUrlToWebServer(context, intent);
        // The server URL comes from the intent, and the OAuth params are looked up per login
        // through the provider in `o2Params`.
        OAuthLoginCode oAuthLoginCode = new OAuthLoginCode(context, urlToWebServer, o2Params.getOauthParamsProvider().getParams(authParams.login, context), code);
        // The status returned here is not inspected; `authenticateWithCode` receives the executed
        // command object itself.
        AuthCommandFactory.executeRequest(oAuthLoginCode, intent);
        return authenticateWithCode(context, authParams, intent, oAuthLoginCode, o2Params);
    }

    public CompositeCommand getAuthenticator() {
        return authenticator;
    }

    PreferenceHostProvider createOAuthCommand(Context context) {
        String googleAuthenticatorEx = "goauth";
        // The host is resolved from the "goauth" key, with a default-host resource and a
        // preference-key resource.
        return new PreferenceHostProvider(context, googleAuthenticatorEx, StringResources.goauthDefaultHost, StringResources.goauthHostPrefKey);
    }
}
