/*
 * Runs the sign-in flow. It picks a starting screen from the launching intent, then swaps the
 * chooser, login, web-view and registration fragments in one container; login screens go on the
 * back stack under a shared tag. Fragment messages arrive through onMessageHandle and
 * LoginMessageHandler, which route them to selectService, startAuth or the web-view starters.
 * showLoginFragment copies the account type and login extras into fragment arguments and then
 * blanks them in the activity intent. Results from the account picker and registration re-enter
 * handleIntent, start authentication or finish with RESULT_OK, and other results go to the current
 * or suggest fragment.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.webview.LoginWebViewFragment;
import ru.pelraro.auth.webview.MailSecondStepFragment;
import ru.pelraro.auth.webview.OAuthWebViewFragment;
import ru.pelraro.auth.webview.OtherAccountWebViewFragment;
import ru.pelraro.auth.webview.RegistrationWebViewFragment;
import ru.pelraro.auth.webview.WebViewParams;
import ru.pelraro.registration.ui.DoregistrationFragment;
import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "EmailServiceChooserActivity")
public abstract class LoginActivity extends BaseAuthActivity implements LoginSuggestFragment.AuthHost, LoginSuggestFragment.SettingsProvider, ReadinessSource, TransitionGuard,
        BaseAuthFragment.ErrorListener {

    private static final Log LOG = Log.getLog(LoginActivity.class);

    /**
     * Service type of the last login fragment shown; onAuthSucceeded adds it to the success
     * arguments, so it is null if no login fragment has been shown yet.
     */
    private String serviceType;
    /**
     * Set when request 192 returns result 2; onResume clears it and rebuilds the chooser, so the
     * fragment work runs after the activity has resumed.
     */
    private boolean registerResultPending;
    /**
     * Returned by isReady; it is false only while popAllBackStack is clearing the stack.
     */
    private boolean popEnabled = true;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initActionBar();
        // The initial screen is set up only on a fresh start, because after recreation the
        // fragment manager restores the fragments, and running initialize again would add a second
        // chooser and relaunch the picker.
        if (savedInstanceState == null) {
            initialize();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Subclasses that implement AnalyticsExempt log no Login_View event.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(this).logEvent("Login_View", map);
        }
    }

    /**
     * Chooser set-up runs before handleIntent, so a login fragment picked from the intent replaces
     * the chooser and sits above it on the back stack.
     */
    protected void initialize() {
        checkServiceChooser();
        handleIntent(getIntent());
    }

    public void checkServiceChooser() {
        // With skip_service_chooser set, nothing is shown here and handleIntent alone decides the
        // first screen.
        if (!getIntent().getBooleanExtra("skip_service_chooser", false)) {
            showServiceChooser();
            addSuggestFragment();
            startAccountPicker();
        }
    }

    /**
     * The app's accounts whose session ended (marked unauthorized) are offered for a new sign-in
     * (AccountManagerPickerActivity; its result 14 is the picked account's login form).
     */
    private void startAccountPicker() {
        AccountStore store = Authenticator.getAccountStore(this);
        List<String> logins = new ArrayList<>();
        for (Account account : store.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            // Only accounts whose key_unauthorized data equals value_unauthorized are collected,
            // and with none the picker is not launched.
            if ("value_unauthorized".equals(store.getUserData(account, "key_unauthorized"))) {
                logins.add(account.name);
            }
        }
        if (!logins.isEmpty()) {
            // Request code 3465 is matched again in onActivityResult and isAuthResultOk.
            startActivityForResult(new Intent(this, AccountManagerPickerActivity.class)
                    .putExtra("accounts", logins.toArray(new String[0])), 3465);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Stored as the activity intent because showLoginFragment and clearIntentExtras read and
        // blank the extras through getIntent().
        setIntent(intent);

        String serviceType = intent.getStringExtra("EMAIL_SERVICE_TYPE");
        String accountType = intent.getStringExtra("mailru_accountType");
        String login = intent.getStringExtra("add_account_login");
        boolean newMycomAccount = intent.getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
        boolean skipServiceChooser = intent.getBooleanExtra("skip_service_chooser", false);

        // Branch order matters: MYCOM wins over any other extras, a service type starts a login
        // only with a login extra or skip_service_chooser, and an account type alone opens the
        // other-domain form. Example: service type set, login empty, skip false and account type
        // set falls to the third branch and uses LOGIN_TO_OTHER_DOMAIN.
        if ("LOGIN_TO_MYCOM_DOMAIN".equals(serviceType) || newMycomAccount) {
            loginMycom();
        } else if (!TextUtils.isEmpty(serviceType) && (!TextUtils.isEmpty(login) || skipServiceChooser)) {
            // OAuth account types go to startWebView with the account type instead of a login
            // form.
            if (isOAuthType(accountType)) {
                startWebView(accountType);
            } else {
                loginToDomain(serviceType, false);
            }
        } else if (!TextUtils.isEmpty(accountType)) {
            loginToDomain("LOGIN_TO_OTHER_DOMAIN", false);
        } else {
            // No login to start, so the extras are blanked and a later showLoginFragment carries
            // no stale values.
            clearIntentExtras();
        }
    }

    private boolean isOAuthType(String accountType) {
        // A null account type gives false, since equals is called on the enum's string.
        return Authenticator.Type.OUTLOOK_OAUTH.toString().equals(accountType)
                || Authenticator.Type.YAHOO_OAUTH.toString().equals(accountType)
                || Authenticator.Type.YANDEX_OAUTH.toString().equals(accountType);
    }

    @Override
    @Analytics
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Each new intent delivered to this activity logs another Login_View event unless it is
        // AnalyticsExempt.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(this).logEvent("Login_View", map);
        }
    }

    boolean hasGoogleAccounts() {
        Account[] googleAccounts = Authenticator.getInstance(getApplicationContext()).getAccountsByType("com.google");
        // True only for a non-null, non-empty array of accounts of type com.google.
        return googleAccounts != null && googleAccounts.length > 0;
    }

    /**
     * Overridable, so subclasses can change when loginGoogle uses the fragment rather than
     * startAuthenticate.
     */
    protected boolean checkGoogleAccount() {
        return hasGoogleAccounts();
    }

    public void selectService(EmailServiceResources.MailServiceResources mailServiceResources) {

        // Domain checks run before the switch, so an entry flagged as one of the OAuth domains
        // never reaches it; any entry other than MYCOM or GOOGLE uses its getService() string as
        // the service type and is shown animated.
        if (mailServiceResources.isOutlookDomain()) {
            loginOutlook();
        } else if (mailServiceResources.isYahooDomain()) {
            loginYahoo();
        } else if (mailServiceResources.isYandexDomain()) {
            loginYandex();
        } else {
            switch (mailServiceResources) {
                case MYCOM:
                    loginMycom();
                    break;
                case GOOGLE:
                    loginGoogle();
                    break;
                default:
                    String serviceType = mailServiceResources.getService();
                    loginToDomain(serviceType, true);
                    break;
            }
        }
    }

    protected void loginOutlook() {
        LOG.d("loginOutlook()");
        // No login or password is passed, so the OAuth type alone drives startAuthenticate; the
        // same holds for the two methods below.
        startAuthenticate(null, null, Authenticator.Type.OUTLOOK_OAUTH);
    }

    protected void loginYahoo() {
        LOG.d("loginYahoo()");
        startAuthenticate(null, null, Authenticator.Type.YAHOO_OAUTH);
    }

    protected void loginYandex() {
        LOG.d("loginYandex()");
        startAuthenticate(null, null, Authenticator.Type.YANDEX_OAUTH);
    }

    protected void loginMycom() {
        showLoginFragment(createMycomFragment(), "LOGIN_TO_MYCOM_DOMAIN", true);
    }

    /**
     * animated is false when reached from handleIntent, so the intent-driven first screen appears
     * without an enter animation, and true when reached from selectService.
     */
    protected void loginToDomain(String serviceType, boolean animated) {
        showLoginFragment(createDomainFragment(), serviceType, animated);
    }

    protected void loginGoogleFragment() {
        showLoginFragment(createGoogleFragment(), "LOGIN_TO_GOOGLE_DOMAIN", true);
    }

    private void showLoginFragment(Fragment fragment, String serviceType, boolean animated) {
        this.serviceType = serviceType;
        Bundle arguments = new Bundle();
        arguments.putString("EMAIL_SERVICE_TYPE", serviceType);
        // The extras must be copied before clearIntentExtras runs; in the reverse order the
        // fragment would receive empty strings.
        arguments.putString("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        arguments.putString("add_account_login", getIntent().getStringExtra("add_account_login"));
        fragment.setArguments(arguments);
        clearIntentExtras();
        replaceFragment(fragment, animated);
    }

    private void clearIntentExtras() {
        // Extras are overwritten with empty strings rather than removed, and the TextUtils.isEmpty
        // checks in handleIntent treat both cases as absent.
        getIntent().putExtra("mailru_accountType", "");
        getIntent().putExtra("add_account_login", "");
    }

    protected Fragment createSecondStepFragment() {
        return new MailSecondStepFragment();
    }

    public void showFragmentWithArgs(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    public void replaceFragment(Fragment fragment, boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Without animation only the enter and exit of the new screen are zeroed, and popping
        // still uses second_enter and second_exit.
        if (animated) {
            transaction.setCustomAnimations(R.anim.first_enter, R.anim.first_exit,
                    R.anim.second_enter, R.anim.second_exit);
        } else {
            transaction.setCustomAnimations(0, 0, R.anim.second_enter, R.anim.second_exit);
        }
        // Every login screen shares login_fragment_tag, so findLoginFragment returns the newest
        // one.
        transaction.replace(R.id.fragmentContainer, fragment, "login_fragment_tag")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean isReady() {
        return popEnabled;
    }

    public void loginGoogle() {
        LOG.d("loginGoogle()");
        // Falls back to OAuth authentication when checkGoogleAccount finds no com.google account
        // on the device.
        if (checkGoogleAccount()) {
            loginGoogleFragment();
        } else {
            startAuthenticate(null, null, Authenticator.Type.OAUTH);
        }
    }

    static Intent createLoginIntent(String serviceType, String extraPackageName, String extraAuth) {
        final Intent intent;
        // Only the MYCOM service type gets the SMS login action with extraAuth as account type;
        // any other value, null included, gets the generic login action, and both intents are
        // limited to extraPackageName.
        if (serviceType != null && serviceType.equals("LOGIN_TO_MYCOM_DOMAIN")) {
            intent = createSmsLoginIntent(extraAuth, extraPackageName);
        } else {
            intent = new Intent();
            intent.setAction("ru.pelraro.auth.LOGIN");
            intent.setPackage(extraPackageName);
        }
        return intent;
    }

    private static Intent createSmsLoginIntent(String extraAuth, String extraPackageName) {
        final Intent i = new Intent();
        i.setAction("com.my.auth.LOGIN_SMS");
        i.setPackage(extraPackageName);
        i.putExtra("mailru_accountType", extraAuth);
        return i;
    }

    @Override
    protected void onToolbarBackClicked() {
        hideKeyboard(this);
        FragmentManager fm = getSupportFragmentManager();
        // Pops one screen, finishing only when the back stack is empty, which is when the chooser
        // is the screen showing.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected BaseToolbarActivity.BackPressedCallback findBackPressedCallback() {
        Fragment fragment = findLoginFragment();
        // Only the fragment under login_fragment_tag is asked, and null means no fragment handles
        // back.
        if (fragment instanceof BaseToolbarActivity.BackPressedCallback) {
            return (BaseToolbarActivity.BackPressedCallback) fragment;
        }
        return null;
    }

    @Override
    public String getAccountType() {
        return getAuthDelegate().getAccountType();
    }

    public Fragment findLoginFragment() {
        return getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
    }

    public Fragment findServiceChooserFragment() {
        return getSupportFragmentManager().findFragmentByTag("service_chooser_fragment_tag");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked account (3465 with result 14) is checked first, because isAuthResultOk also
        // accepts that pair. Example: 3465 with result 14 and null data skips this branch and
        // finishes with RESULT_OK.
        if (requestCode == 3465 && resultCode == 14 && data != null) {
            handleIntent(data);
        } else if (isAuthResultOk(requestCode, resultCode) && requestCode == 3466 && data != null) {
            // the registered mailbox signs in with the password its registration stored
            String login = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            startAuthenticate(login, Authenticator.getAccountStore(this).getPassword(new Account(login, Authenticator.ACCOUNT_TYPE)),
                    Authenticator.Type.DEFAULT);
        } else if (isAuthResultOk(requestCode, resultCode)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == 192 && resultCode == 2) {
            // Only sets the flag; restoring the chooser waits for onResume.
            registerResultPending = true;
        } else {
            // Remaining results go to the suggest fragment for its credential request codes,
            // otherwise to findCurrentFragment, and are dropped if that is null.
            dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isAuthResultOk(int requestCode, int resultCode) {
        // Example: request 3466 with RESULT_OK or 14 gives true, and request 192 gives false for
        // any result.
        return (resultCode == Activity.RESULT_OK || resultCode == 14)
                && (requestCode == 3465 || requestCode == 3466);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment;
        if (LoginSuggestFragment.isCredentialRequestCode(requestCode)) {
            fragment = findSuggestFragment();
        } else {
            fragment = findCurrentFragment();
        }
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (registerResultPending) {
            // Cleared before restoring, so one pending result restores the chooser once.
            registerResultPending = false;
            restoreServiceChooser();
        }
        // A new suggest presenter starts on every resume while the suggest fragment exists.
        if (findSuggestFragment() != null) {
            runSuggest();
        }
    }

    private void restoreServiceChooser() {
        // The stack is emptied before the chooser is shown, so the chooser is left as the only
        // screen and back then finishes.
        popAllBackStack();
        showServiceChooser();
    }

    /**
     * Show service chooser fragment, avoiding multiple fragment instances.
     */
    private void showServiceChooser() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = findServiceChooserFragment();
        // An existing chooser is reused by tag; commitNow applies the replace at once, so
        // findCurrentFragment sees it immediately.
        if (fragment == null) {
            fragment = createServiceChooser();
        }
        FragmentTransaction tr = manager.beginTransaction();
        tr.replace(R.id.fragmentContainer, fragment, "service_chooser_fragment_tag");
        tr.commitNowAllowingStateLoss();
    }

    /**
     * Pop all back stack entries synchronously.
     */
    private void popAllBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        popEnabled = false; // isReady() reports false while the back stack is being cleared
        // popBackStackImmediate pops synchronously, so the count drops on each pass.
        while (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
        }
        popEnabled = true;
    }

    @Override
    public void switchToAccount(String addAccountLogin) {
        LOG.d("switchToAccount " + addAccountLogin);
        super.switchToAccount(addAccountLogin);
    }

    @Override
    public String getServiceChooserTag() {
        return "SelectService";
    }

    @Override
    public void onMessageHandle(Message message) {
        // The activity's handler runs first, then the current fragment gets the message if it is
        // an AuthController.
        super.onMessageHandle(message);
        message.dispatchTo(new LoginMessageHandler());
        Fragment fragment = findCurrentFragment();
        if (fragment instanceof AuthController) {
            ((AuthController) fragment).onMessageHandle(message);
        }
    }

    public Fragment findCurrentFragment() {
        Fragment fragment;
        // With back stack entries the login fragment is preferred, falling back to the chooser;
        // with none, only the chooser can be current.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            fragment = findLoginFragment();
            if (fragment == null) {
                fragment = findServiceChooserFragment();
            }
        } else {
            fragment = findServiceChooserFragment();
        }
        return fragment;
    }

    /**
     * Maps each message kind to an activity method; the data casts need the sender to put the
     * matching type, or they throw ClassCastException.
     */
    private class LoginMessageHandler extends BaseMessageHandler {

        @Override
        public void onWebViewParams(Message message) {
            LoginActivity.this.getLoginFragment().setWebViewParams((WebViewParams) message.getData());
        }

        @Override
        public void onServerParams(Message message) {
            LoginActivity.this.getLoginFragment().setServerParameters((MailServerParameters) message.getData());
        }

        @Override
        public void onServiceResources(Message message) {
            LoginActivity.this.selectService((EmailServiceResources.MailServiceResources) message.getData());
        }

        @Override
        public void onLoginAccount(Message message) {
            LoginActivity.this.startAuth(message.getArguments());
        }

        @Override
        public void onOAuthAccount(Message message) {
            LoginActivity.this.startWebViewLogin(message.getArguments());
        }

        @Override
        public void onRegistrationAccount(Message message) {
            LoginActivity.this.startWebViewRegistration(message.getArguments());
        }

        @Override
        public void onOtherAccount(Message message) {
            LoginActivity.this.startWebViewOther(message.getArguments());
        }

        @Override
        public void onSecondStep(Message message) {
            LoginActivity.this.showFragmentWithArgs(LoginActivity.this.createSecondStepFragment(), message.getArguments());
        }

        @Override
        public void onDoregistration(Message message) {
            LoginActivity.this.showFragmentWithArgs(new DoregistrationFragment(), message.getArguments());
        }
    }

    @Override
    protected void onAuthSucceeded(Bundle eventArgs) {
        // Adds the recorded service type before the base class handles success.
        eventArgs.putString("EMAIL_SERVICE_TYPE", serviceType);
        super.onAuthSucceeded(eventArgs);
    }

    protected void startAuth(Bundle arguments) {
        // use_native defaults to true, so a bundle without it opens LoginWebViewFragment, and only
        // an explicit false starts the app-auth delegate.
        boolean useNative = arguments.getBoolean("use_native", true);
        if (useNative) {
            showFragmentWithArgs(new LoginWebViewFragment(), arguments);
        } else {
            startAppAuth(arguments);
        }
    }

    private void startAppAuth(Bundle arguments) {
        createAppAuthDelegate(arguments).start(this);
    }

    protected void startWebViewLogin(Bundle arguments) {
        showFragmentWithArgs(new OAuthWebViewFragment(), arguments);
    }

    protected void startWebViewRegistration(Bundle arguments) {
        showFragmentWithArgs(new RegistrationWebViewFragment(), arguments);
    }

    @Override
    public void onErrorDismissed() {
    }

    protected void startWebViewOther(Bundle arguments) {
        showFragmentWithArgs(new OtherAccountWebViewFragment(), arguments);
    }

    /**
     * createServiceChooser is called only when no chooser is found by its tag.
     */
    protected abstract ServiceSelectionFragment createServiceChooser();

    protected abstract Fragment createMycomFragment();

    protected abstract Fragment createDomainFragment();

    protected abstract Fragment createGoogleFragment();

    protected abstract LoginSuggestFragment createSuggestFragment();

    private String getSuggestTag() {
        // Taking the tag from a string resource keeps the add in addSuggestFragment and the
        // lookups on the same tag.
        return getString(R.string.suggest_fragment_tag);
    }

    private LoginSuggestFragment findSuggestFragment() {
        return (LoginSuggestFragment) getSupportFragmentManager().findFragmentByTag(getSuggestTag());
    }

    protected void runSuggest() {
        // The fragment must already exist, which onResume checks before calling.
        new LoginSuggestPresenter(findSuggestFragment(), createSettings()).start();
    }

    private void addSuggestFragment() {
        // Added at most once, and only when the presenter's shouldShow allows it;
        // executePendingTransactions makes it findable by tag at once, so the onResume check sees
        // it.
        if (findSuggestFragment() == null) {
            LoginSuggestFragment fragment = createSuggestFragment();
            LoginSuggestPresenter presenter = new LoginSuggestPresenter(fragment, createSettings());
            if (presenter.shouldShow()) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.suggestContainer, fragment, getSuggestTag())
                        .commit();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }
}
