package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.pelraro.authlib.R;
import ru.pelraro.authlib.resources.StringResources;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * A way of signing an account in for the account authenticator: it runs the sign-in requests on
 * the sign-in host ("auth") and answers with the AccountManager result bundle (the account, an
 * intent to show, or an error code). A sign-in that succeeds is applied by the
 * {@link #resultHandler}, which adds the account with its tokens.
 */
public abstract class BaseAuthStrategy {

    protected final CompositeCommand resultHandler;
    private final Authenticator.AuthenticatorConfig mConfig;

    protected BaseAuthStrategy(Authenticator.AuthenticatorConfig config) {
        this(config, new CompositeCommand());
    }

    protected BaseAuthStrategy(Authenticator.AuthenticatorConfig config, CompositeCommand resultHandler) {
        mConfig = config;
        this.resultHandler = resultHandler;
    }

    public Authenticator.AuthenticatorConfig getConfig() {
        return mConfig;
    }

    /**
     * Signs the account of the params in with what the options carry, on the calling thread.
     */
    public abstract Bundle buildSmsAuthResult(Context context, AuthParams authParams, Bundle options) throws NetworkErrorException;

    /**
     * Applies the result of a sign-in request that succeeded, adding to the result bundle.
     */
    public abstract void applyCommandResult(Command<?, ?> command, Bundle result);

    /**
     * Where the sign-in requests go and what they carry: the sign-in host with the app's platform
     * parameters and the options given.
     */
    protected CommandCallback createSignedRequestParams(Context context, Bundle options) {
        return new PreferenceHostProvider(context, "auth", R.string.auth_default_scheme, R.string.auth_default_host, options);
    }

    /**
     * Turns a sign-in request that has run into the AccountManager result: the account signed in,
     * or error 22 for a login the server refused, or error 19 when the server could not be asked.
     *
     * @param password what the user entered (a password or a code); it is not kept
     */
    protected Bundle runCommand(Context context, AuthParams authParams, String password, Command<?, ?> command) {
        Bundle result = new Bundle();
        Object status = command.getResult();
        if (status instanceof CommandStatus.OK) {
            applyCommandResult(command, result);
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

    /**
     * Settings of the web view an OAuth sign-in page opens in: it presents itself with the app's
     * own user agent, as the app's requests to the sign-in host do.
     */
    public static class OAuthWebViewBuilder {

        private final Context mContext;
        @Nullable
        private final Bundle mOptions;

        public OAuthWebViewBuilder(Context context, @Nullable Bundle options) {
            mContext = context;
            mOptions = options;
        }

        /**
         * @return the user agent for the sign-in web view
         */
        public String build() {
            // The sign-in host of the "goauth" API, as ExternalO2AuthStrategy names it: scheme
            // resource first, then host.
            return new PreferenceHostProvider(mContext, "goauth", StringResources.goauthDefaultHost,
                    StringResources.goauthHostPrefKey, mOptions).getUserAgent();
        }
    }
}
