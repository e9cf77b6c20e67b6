package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.my.mail.R;

import ru.pelraro.auth.request.AuthPhoneToken;
import ru.pelraro.auth.request.HttpsAuthorizeLoginCommand;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.auth.webview.WebViewParams;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailapp.BaseLoginFragment;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The headless fragment of the login activity that signs an account in: it sends the login and
 * password to the sign-in server ({@code api/v1/auth/token} on the "auth" host), and on success
 * adds the account to the AccountManager with its password and tokens. It reports to its host
 * ({@link AuthController}) that the sign-in started ({@link Message.Id#STARTED}, with the task to
 * follow its progress) and how it ended: {@link Message.Id#SUCCESS} with the account,
 * {@link Message.Id#FAILURE} for a wrong login or password, {@link Message.Id#ERROR} with the
 * text to show otherwise.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseAuthenticatorFragment")
public class BaseAuthenticatorFragment extends Fragment {

    private static final Log LOG = Log.getLog(BaseAuthenticatorFragment.class);

    static final String KEY_RESULT = "extra_auth_result";
    static final String RESULT_OK = "auth_result_ok";
    static final String RESULT_INVALID_CREDENTIALS = "auth_result_invalid_credentials";
    /** Phone sign-in: a code was sent (the data holds its length, wait and the phone). */
    static final String RESULT_SMS_CODE_SENT = "auth_result_sms_code_sent";
    /** Phone sign-in: no code was sent or the code was refused (the data holds "errorCode"). */
    static final String RESULT_SMS_FAILED = "auth_result_sms_failed";
    /** Phone sign-in: the phone has several accounts to pick from. */
    static final String RESULT_PICK_ACCOUNT = "auth_result_pick_account";
    /**
     * OAuth sign-in without a code yet: the provider's page is to be opened (the data holds its
     * "oauth2_" settings, the account type and the login).
     */
    static final String RESULT_OAUTH_PAGE = "auth_result_oauth_page";
    /**
     * Password sign-in that the service wants a second step for: its page is to be shown (the data
     * holds the login, password and type to sign in with once it passed).
     */
    static final String RESULT_SECOND_STEP = "auth_result_second_step";
    /** Phone sign-in: no mailbox has the checked phone; the data holds the registration intent. */
    static final String RESULT_REGISTRATION = "auth_result_registration";
    /** The name of {@code MailboxProfile.TransportType.HTTP}: the account works over the mail API. */
    private static final String TRANSPORT_HTTP = "HTTP";

    private ObservableAsyncTask<?, ?> mTask;
    private WebViewParams mWebViewParams;
    private MailServerParameters mServerParameters;

    private final ResultCallback2 mAuthData = new ResultCallback2() {
        @Override
        public void onResult(Bundle result) {
            mTask = null;
            onAuthResult(result);
        }
    };

    /**
     * The arguments of the sign-in: the page to show after it (may be null) and the login, password
     * and account type ("authAccount", "password", "mailru_accountType").
     */
    protected void initArguments(String onboardingUrl, Bundle bundle) {
        Bundle arguments = bundle == null ? new Bundle() : new Bundle(bundle);
        arguments.putString("onboarding_url", onboardingUrl);
        setArguments(arguments);
    }

    /** The AccountManager type the accounts signed in here are added under. */
    public String getAccountType() {
        return Authenticator.ACCOUNT_TYPE;
    }

    /** The page the web sign-in opens instead of its own; null for its own. */
    public WebViewParams getWebViewParams() {
        return mWebViewParams;
    }

    public void setWebViewParams(WebViewParams webViewParams) {
        mWebViewParams = webViewParams;
    }

    /** The server to sign in at instead of the one in the settings. */
    public void setServerParameters(MailServerParameters serverParameters) {
        mServerParameters = serverParameters;
    }

    /**
     * Adds this fragment to the activity and signs in with the account of its arguments.
     */
    public void start(FragmentActivity activity) {
        activity.getSupportFragmentManager().beginTransaction().add(this, BaseAuthActivity.AUTHENTICATOR_TAG).commitNow();
        Bundle arguments = getArguments();
        authenticate(arguments.getString("authAccount"), arguments.getString("password"),
                Authenticator.Type.valueOf(arguments.getString("mailru_accountType")), arguments.getBundle("extra_bundle"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if (mTask != null) {
            mTask.release();
        }
        super.onDestroy();
    }

    /**
     * Accounts that sign in with their mail password, and by phone ({@link SmsSignInTask}), are
     * signed in here; the OAuth kinds ({@link OAuthSignInTask}) open their provider's page first,
     * whose code ("password") then signs them in here.
     */
    public void authenticate(String login, String password, Authenticator.Type type, Bundle bundle) {
        if (type == Authenticator.Type.SMS) {
            runCommand(new SmsSignInTask(getContext().getApplicationContext(), login, password, bundle, getAuthData()));
            return;
        }
        if (OAuthSignInTask.isOAuth(type)) {
            runCommand(new OAuthSignInTask(getContext().getApplicationContext(), login, password, type, bundle, getAuthData()));
            return;
        }
        if (type != Authenticator.Type.DEFAULT || !Authenticator.isValidCredentials(login, password)) {
            LOG.w("Cannot sign in " + type + " here");
            onCheckFailed(null);
            return;
        }
        runCommand(new SignInTask(getContext().getApplicationContext(), login, password, mServerParameters, getAuthData()));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void runCommand(ObservableAsyncTask<?, ?> task) {
        mTask = task;
        getMessageHandler().onMessageHandle(new Message(Message.Id.STARTED, null, task));
        // The tasks take no arguments; the IMAP check (ImapCredentialsCheckTask) reads its empty
        // argument list as strings.
        ((ObservableAsyncTask) task).execute((Object[]) new String[0]);
    }

    protected ResultCallback2 getAuthData() {
        return mAuthData;
    }

    protected AuthController getMessageHandler() {
        return (AuthController) getActivity();
    }

    public void onAuthResult(Bundle args) {
        String result = args.getString(KEY_RESULT);
        if (RESULT_OK.equals(result)) {
            onAuthSuccess(args);
        } else if (RESULT_INVALID_CREDENTIALS.equals(result)) {
            onInvalidCredentials();
        } else if (RESULT_SMS_CODE_SENT.equals(result)) {
            getMessageHandler().onMessageHandle(new Message(Message.Id.SUCCESS, null, args));
        } else if (RESULT_SMS_FAILED.equals(result)) {
            getMessageHandler().onMessageHandle(new Message(Message.Id.FAILURE, null, args));
        } else if (RESULT_OAUTH_PAGE.equals(result)) {
            getMessageHandler().onMessageHandle(new Message(Message.Id.OAUTH_ACCOUNT, args));
        } else if (RESULT_SECOND_STEP.equals(result)) {
            getMessageHandler().onMessageHandle(new Message(Message.Id.SECOND_STEP, args));
        } else if (RESULT_PICK_ACCOUNT.equals(result)) {
            getMessageHandler().onMessageHandle(new Message(Message.Id.START_PICK_ACCOUNT, args.getBundle("com.my.auth.PICK_ACCOUNT")));
        } else if (RESULT_REGISTRATION.equals(result)) {
            // the phone form opens the registration with the checked phone and its token
            ((BaseLoginFragment) ((LoginActivity) getActivity()).findLoginFragment())
                    .onRegisterClicked(((Intent) args.getParcelable("login_extra_registration")).getExtras());
        } else {
            onAuthError(args);
        }
    }

    protected void onAuthSuccess(Bundle args) {
        if (args.getString(AccountManager.KEY_ACCOUNT_TYPE) == null && args.getString("extra_transport") != null) {
            addCheckedAccount(args);
        }
        // The account is also the data: the phone form reads a success's data.
        getMessageHandler().onMessageHandle(new Message(Message.Id.SUCCESS, args, args));
    }

    /**
     * A mailbox whose credentials a subclass checked itself (over IMAP: the result carries the
     * login, password, sign-in type, the transport and the provider's servers) is added here with
     * them, as the sign-in on the server adds its accounts.
     */
    private void addCheckedAccount(Bundle args) {
        AccountStore store = Authenticator.getAccountStore(getContext());
        Account account = new Account(args.getString(AccountManager.KEY_ACCOUNT_NAME), Authenticator.ACCOUNT_TYPE);
        String password = args.getString(AccountManager.KEY_PASSWORD);
        if (!new AddAccountRequest(store, account, password)
                .putUserData("type", args.getString("type"))
                .putUserData("transport_type", args.getString("extra_transport"))
                .putUserData("key_provider_info", args.getString("key_provider_info"))
                .execute()) {
            store.setPassword(account, password);
            store.setUserData(account, "transport_type", args.getString("extra_transport"));
            store.setUserData(account, "key_provider_info", args.getString("key_provider_info"));
        }
        args.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    }

    protected void onInvalidCredentials() {
        getMessageHandler().onMessageHandle(new Message(Message.Id.FAILURE, null));
    }

    /**
     * The sign-in could not be done; a null error shows the default text.
     */
    protected void onCheckFailed(String error) {
        getMessageHandler().onMessageHandle(new Message(Message.Id.ERROR, null, error));
    }

    protected void onAuthError(Bundle args) {
        onCheckFailed(args == null ? null : args.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    /**
     * Signs in on the server and adds the account; the result bundle carries
     * {@link #KEY_RESULT} and, on success, the account's name and type.
     */
    static class SignInTask extends ObservableAsyncTask<Object, ProgressStep> {

        private final Context mContext;
        private final String mLogin;
        private final String mPassword;
        private final MailServerParameters mServer;

        SignInTask(Context context, String login, String password, MailServerParameters server, ResultCallback2 callback) {
            super(callback);
            mContext = context;
            mLogin = login;
            mPassword = password;
            mServer = server;
        }

        @Override
        protected Bundle doInBackground(Object... args) {
            Bundle result = new Bundle();
            notifyObservers(ProgressStep.CONNECTING);
            CommandStatus<?> status = AuthCommandFactory.execute(
                    new HttpsAuthorizeLoginRequest(mContext, createHostProvider(), mLogin, mPassword, null), null);
            if (status instanceof CommandStatus.OK) {
                AuthPhoneToken.Tokens tokens = ((HttpsAuthorizeLoginCommand.Result) status.getData()).getTokens();
                if (tokens == null) {
                    // the request kept the second step's page; the account is added once it passed
                    result.putString(KEY_RESULT, RESULT_SECOND_STEP);
                    result.putString("authAccount", mLogin);
                    result.putString("password", mPassword);
                    result.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                    return result;
                }
                addAccount(tokens);
                result.putString(KEY_RESULT, RESULT_OK);
                result.putString(AccountManager.KEY_ACCOUNT_NAME, mLogin);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
            } else if (status instanceof CommandStatus.ERROR_INVALID_LOGIN) {
                result.putString(KEY_RESULT, RESULT_INVALID_CREDENTIALS);
            } else if (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.no_network_connection));
            } else {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.login_screen_sign_in_failed));
            }
            return result;
        }

        private CommandCallback createHostProvider() {
            return new PreferenceHostProvider(mContext, "auth", R.string.auth_default_scheme, R.string.auth_default_host) {
                @Override
                public Uri.Builder getUrlBuilder() {
                    return mServer != null ? mServer.getUrlBuilder() : super.getUrlBuilder();
                }
            };
        }

        /**
         * The session ("Mpop") token serves the legacy and token APIs, the access token the new
         * API ({@link CookieFormatter}).
         */
        private void addAccount(AuthPhoneToken.Tokens tokens) {
            AccountStore store = Authenticator.getAccountStore(mContext);
            Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
            if (!new AddAccountRequest(store, account, mPassword)
                    .putUserData("type", Authenticator.Type.DEFAULT.toString())
                    .putUserData("transport_type", TRANSPORT_HTTP)
                    .execute()) {
                // an account whose session ended has it again
                store.setPassword(account, mPassword);
                store.setUserData(account, "key_unauthorized", null);
            }
            String mpop = tokens.getMpopToken();
            store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, mpop);
            store.setAuthToken(account, "ru.pelraro.mpop.token", mpop);
            store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                    tokens.getAccessToken());
            store.setAuthToken(account, "ru.pelraro.oauth2.refresh", tokens.getRefreshToken());
        }
    }

    /**
     * Signs in by phone through the authenticator's {@link SmsAuthStrategy}: without a code (or
     * with "request_call") a code is sent, with one the account of the phone is signed in and
     * added. The strategy's AccountManager answer is turned into this fragment's results.
     */
    static class SmsSignInTask extends ObservableAsyncTask<Object, ProgressStep> {

        private final Context mContext;
        private final String mLogin;
        private final Bundle mOptions;

        SmsSignInTask(Context context, String login, String code, Bundle extras, ResultCallback2 callback) {
            super(callback);
            mContext = context;
            mLogin = login;
            mOptions = extras == null ? new Bundle() : new Bundle(extras);
            mOptions.putString("BUNDLE_PARAM_PASSWORD", code);
        }

        @Override
        protected Bundle doInBackground(Object... args) {
            notifyObservers(ProgressStep.CONNECTING);
            Bundle answer;
            try {
                answer = new SmsAuthStrategy(new Authenticator.AuthenticatorConfig())
                        .buildSmsAuthResult(mContext, new AuthParams(mLogin, Authenticator.ACCOUNT_TYPE), mOptions);
            } catch (android.accounts.NetworkErrorException e) {
                LOG.w("Phone sign-in failed", e);
                answer = new Bundle();
                answer.putInt(AccountManager.KEY_ERROR_CODE, 19);
            }
            Intent screen = answer.getParcelable(AccountManager.KEY_INTENT);
            Bundle result = new Bundle();
            if (answer.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                result.putAll(answer);
                result.putString(KEY_RESULT, RESULT_OK);
            } else if (screen != null && screen.hasExtra("com.my.auth.PICK_ACCOUNT")) {
                result.putBundle("com.my.auth.PICK_ACCOUNT", screen.getBundleExtra("com.my.auth.PICK_ACCOUNT"));
                result.putString(KEY_RESULT, RESULT_PICK_ACCOUNT);
            } else if (screen != null && screen.hasExtra("login_extra_registration")) {
                result.putParcelable("login_extra_registration", screen.getParcelableExtra("login_extra_registration"));
                result.putString(KEY_RESULT, RESULT_REGISTRATION);
            } else if (screen != null && screen.hasExtra("sms_code_status") && screen.getExtras() != null) {
                result.putAll(screen.getExtras());
                result.putString(KEY_RESULT, screen.hasExtra(AccountManager.KEY_ERROR_CODE) ? RESULT_SMS_FAILED : RESULT_SMS_CODE_SENT);
            } else if (answer.containsKey(AccountManager.KEY_ERROR_CODE) && answer.getInt(AccountManager.KEY_ERROR_CODE) != 19) {
                result.putAll(answer);
                if (!answer.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
                    // 22: the server refused the code; the phone form shows the text whose id it is given
                    result.putInt(AccountManager.KEY_ERROR_MESSAGE, R.string.sms_auth_invalid_code);
                }
                result.putString(KEY_RESULT, RESULT_SMS_FAILED);
            } else {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.no_network_connection));
            }
            return result;
        }
    }

    /**
     * Signs in through an outside provider's OAuth with the authenticator's strategy of the kind
     * (Yahoo, Yandex, else {@link OAuthLoginProvider}): without a code, the strategy's login screen
     * answer gives the provider page's settings ({@link #RESULT_OAUTH_PAGE}); with the code the
     * page gave, the strategy exchanges it for the account's tokens and adds the account.
     */
    static class OAuthSignInTask extends ObservableAsyncTask<Object, ProgressStep> {

        private final Context mContext;
        private final String mLogin;
        private final Authenticator.Type mType;
        private final Bundle mOptions;

        OAuthSignInTask(Context context, String login, String code, Authenticator.Type type, Bundle extras, ResultCallback2 callback) {
            super(callback);
            mContext = context;
            mLogin = login;
            mType = type;
            mOptions = extras == null ? new Bundle() : new Bundle(extras);
            mOptions.putString("BUNDLE_PARAM_PASSWORD", code);
        }

        static boolean isOAuth(Authenticator.Type type) {
            return type == Authenticator.Type.OAUTH || type == Authenticator.Type.OUTLOOK_OAUTH
                    || type == Authenticator.Type.YAHOO_OAUTH || type == Authenticator.Type.YANDEX_OAUTH;
        }

        private AbstractAuthStrategy createStrategy() {
            Authenticator.AuthenticatorConfig config = new Authenticator.AuthenticatorConfig();
            if (mType == Authenticator.Type.YAHOO_OAUTH) {
                return new YahooAuthStrategy(config, new CompositeCommand());
            } else if (mType == Authenticator.Type.YANDEX_OAUTH) {
                return new YandexAuthStrategy(config, new CompositeCommand());
            }
            return new OAuthLoginProvider(config, new CompositeCommand(mType));
        }

        @Override
        protected Bundle doInBackground(Object... args) {
            notifyObservers(ProgressStep.CONNECTING);
            Bundle answer;
            try {
                answer = createStrategy().buildSmsAuthResult(mContext, new AuthParams(mLogin, Authenticator.ACCOUNT_TYPE), mOptions);
            } catch (android.accounts.NetworkErrorException e) {
                LOG.w("OAuth sign-in failed", e);
                answer = new Bundle();
            }
            Intent screen = answer.getParcelable(AccountManager.KEY_INTENT);
            Bundle result = new Bundle();
            if (answer.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                result.putAll(answer);
                result.putString(KEY_RESULT, RESULT_OK);
            } else if (screen != null && screen.getExtras() != null) {
                for (String key : screen.getExtras().keySet()) {
                    Bundle page = screen.getBundleExtra(key);
                    if (key.startsWith("login_extra_") && page != null) {
                        result.putAll(page);
                    }
                }
                result.putString("mailru_accountType", mType.toString());
                result.putString("add_account_login", mLogin);
                result.putString(KEY_RESULT, RESULT_OAUTH_PAGE);
            } else if (answer.getInt(AccountManager.KEY_ERROR_CODE) == 22) {
                // the server refused the provider's code
                result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.oauth_auth_error));
            } else {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.no_network_connection));
            }
            return result;
        }
    }
}
