/*
 * Exposes the app's account authenticator to the system AccountManager as a bound service.
 * onCreate builds one MailAccountAuthenticator, and onBind hands out its binder only for the
 * authenticator action. Adding an account, renewing or confirming credentials, and asking for a
 * missing token all return a login intent, which the AccountManager starts. A token already in the
 * account store is returned straight away. The authenticator keeps only the service context, which
 * it uses to read tokens and to target the login screen at this package.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The bound service through which the system AccountManager reaches the app's account
 * authenticator (account type {@link Authenticator#ACCOUNT_TYPE}, res/xml/authenticator.xml).
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Built once in onCreate and reused for every bind of this service instance.
     */
    private MailAccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new MailAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds for any other action get null, so the service only serves the authenticator.
        return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()) ? mAuthenticator.getIBinder() : null;
    }

    /**
     * Adding an account and renewing its credentials open the login screen (action
     * {@code ru.pelraro.auth.LOGIN}); a token the account holds is handed out as it is, and an
     * account without one goes to the login screen for its login.
     */
    @LogConfig(logLevel = Level.D, logTag = "MailAccountAuthenticator")
    static class MailAccountAuthenticator extends AbstractAccountAuthenticator {

        private static final Log LOG = Log.getLog(MailAccountAuthenticator.class);

        private final Context mContext;

        MailAccountAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            LOG.d("addAccount " + accountType);
            Intent intent = createLoginIntent(response);
            // Options may be null when the caller passed none; the login screen then opens with no
            // login or service type filled in.
            if (options != null) {
                intent.putExtra("add_account_login", options.getString("add_account_login"));
                intent.putExtra("EMAIL_SERVICE_TYPE", options.getString("EMAIL_SERVICE_TYPE"));
            }
            return intentResult(intent);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            // A null or empty token type falls back to DEFAULT_TOKEN_TYPE; for example, a request
            // with a null type peeks the "ru.pelraro" token.
            String tokenType = TextUtils.isEmpty(authTokenType) ? AccountStore.DEFAULT_TOKEN_TYPE : authTokenType;
            // Peeking only reads what is stored: nothing is fetched or refreshed here, so an
            // expired token is still handed out.
            String token = Authenticator.getAccountStore(mContext).peekAuthToken(account, tokenType);
            if (TextUtils.isEmpty(token)) {
                LOG.d("No " + tokenType + " token, sign-in needed");
                // The account name goes under both keys so the login screen opens for this
                // account's login instead of a blank form.
                return intentResult(createLoginIntent(response).putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                        .putExtra("add_account_login", account.name));
            }
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // With a token in the result the AccountManager answers the caller without showing any
            // screen.
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            // Renewing credentials reuses the login screen, filled in with the account's login;
            // confirmCredentials below does the same and checks nothing itself.
            return intentResult(createLoginIntent(response).putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra("add_account_login", account.name));
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return intentResult(createLoginIntent(response).putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra("add_account_login", account.name));
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return authTokenType;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Every feature is reported as unsupported, whatever the features array holds.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        private Intent createLoginIntent(AccountAuthenticatorResponse response) {
            // The response extra is what BaseAuthActivity later answers with the account or a
            // cancel. Setting the package keeps the action to this app's own activity.
            return new Intent("ru.pelraro.auth.LOGIN").setPackage(mContext.getPackageName())
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        }

        private static Bundle intentResult(Intent intent) {
            Bundle result = new Bundle();
            // A result holding KEY_INTENT tells the AccountManager to start that intent and wait
            // for its answer, not to treat the bundle as the final result.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }
    }
}
