package ru.pelraro.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The activity the account authenticator opens to add an account or renew its credentials. Its
 * fragments ask it to sign in ({@link Message.Id#AUTHENTICATE}); the sign-in runs in its
 * {@link BaseAuthenticatorFragment}, and when it succeeds the activity answers the
 * AccountManager's request with the account and finishes. Leaving without an account answers the
 * request as cancelled.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseAuthActivity")
public abstract class BaseAuthActivity extends BaseToolbarActivity implements AuthController {

    private static final Log LOG = Log.getLog(BaseAuthActivity.class);

    protected static final String AUTHENTICATOR_TAG = "authenticator_fragment_tag";

    /** The picked account comes back to the sign-in fragment on screen. */
    private static final int REQUEST_PICK_ACCOUNT = 3467;

    private AccountAuthenticatorResponse mResponse;
    private Bundle mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mResponse != null) {
            mResponse.onRequestContinued();
        }
    }

    /** Shows what the intent asks for (a service, a login). */
    public abstract void handleIntent(Intent intent);

    /** Opens the sign-in of another login. */
    public void switchToAccount(String login) {
        getIntent().putExtra("add_account_login", login);
        handleIntent(getIntent());
    }

    /**
     * The fragment that signs in, added to this activity on first use.
     */
    protected BaseAuthenticatorFragment getAuthDelegate() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(AUTHENTICATOR_TAG);
        if (fragment == null) {
            fragment = new BaseAuthenticatorFragment();
            getSupportFragmentManager().beginTransaction().add(fragment, AUTHENTICATOR_TAG).commitNow();
        }
        return (BaseAuthenticatorFragment) fragment;
    }

    /**
     * The sign-in fragment, which keeps the page and the server the login screen was given.
     */
    public BaseAuthenticatorFragment getLoginFragment() {
        return getAuthDelegate();
    }

    /**
     * The sign-in fragment when it was added, else null: a screen being shown cannot add it.
     */
    public BaseAuthenticatorFragment peekLoginFragment() {
        return (BaseAuthenticatorFragment) getSupportFragmentManager().findFragmentByTag(AUTHENTICATOR_TAG);
    }

    /**
     * A fragment that signs in with the login, password and type of the arguments once started.
     */
    protected BaseAuthenticatorFragment createAppAuthDelegate(Bundle arguments) {
        BaseAuthenticatorFragment fragment = new BaseAuthenticatorFragment();
        fragment.initArguments(null, arguments);
        return fragment;
    }

    protected void startAuthenticate(String login, String password, Authenticator.Type type) {
        startAuthenticate(login, password, type, null);
    }

    protected void startAuthenticate(String login, String password, Authenticator.Type type, Bundle extra) {
        LOG.d("startAuthenticate " + type);
        getAuthDelegate().authenticate(login, password, type, extra);
    }

    /** Opens the provider's sign-in page of the account type. */
    protected void startWebView(String accountType) {
        Bundle arguments = new Bundle();
        arguments.putString("mailru_accountType", accountType);
        arguments.putString("add_account_login", getIntent().getStringExtra("add_account_login"));
        onMessageHandle(new Message(Message.Id.OAUTH_ACCOUNT, arguments));
    }

    @Override
    public void onMessageHandle(Message message) {
        message.dispatchTo(new AuthRequestHandler());
    }

    /**
     * The account is added: the AccountManager's request gets it and the activity finishes with
     * it.
     */
    protected void onAuthSucceeded(Bundle eventArgs) {
        mResult = new Bundle();
        mResult.putString(AccountManager.KEY_ACCOUNT_NAME, eventArgs.getString(AccountManager.KEY_ACCOUNT_NAME));
        mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, eventArgs.getString(AccountManager.KEY_ACCOUNT_TYPE));
        setResult(RESULT_OK, new Intent().putExtras(mResult));
        finish();
    }

    @Override
    public void finish() {
        if (mResponse != null) {
            if (mResult != null) {
                mResponse.onResult(mResult);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mResponse = null;
        }
        super.finish();
    }

    /**
     * The sign-in found several accounts to pick from (the arguments name them); the account
     * picker is asked.
     */
    protected void pickAccount(Bundle arguments) {
        startActivityForResult(new Intent().setClassName(this, "ru.pelraro.auth.AccountManagerPickerActivity")
                .putExtras(arguments), REQUEST_PICK_ACCOUNT);
    }

    private class AuthRequestHandler extends BaseMessageHandler {

        @Override
        public void onAuthenticate(Message message) {
            Bundle args = message.getArguments();
            startAuthenticate(args.getString("authAccount"), args.getString("password"),
                    Authenticator.Type.valueOf(args.getString("mailru_accountType")), args.getBundle("extra_bundle"));
        }

        @Override
        public void onPickAccount(Message message) {
            pickAccount(message.getArguments());
        }

        @Override
        public void onSuccess(Message message) {
            // A phone sign-in's "code sent" is a success without an account: the form goes on.
            if (message.getBundle() == null) {
                return;
            }
            onAuthSucceeded(message.getBundle());
        }
    }
}
