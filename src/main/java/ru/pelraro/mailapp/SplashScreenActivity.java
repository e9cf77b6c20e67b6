/*
 * Runs the launch screen: it shows a splash interstitial, sends launch, install and distributor
 * analytics, and then decides where the user goes next. onCreate dispatches ProgressAccessEvent
 * through the accessor fragment. Its action hides the progress views and posts proceedRunnable
 * after the splash delay. proceed then branches on the intent action and on the profile state to
 * open the main screen, start an add-account or credential-update flow, or show a dialog when
 * stored accounts are out of step with AccountManager. The adReady flag is shared by onFinished
 * and showInterstitialOrContinue so the main screen opens from the interstitial only after both
 * have run, and two flags survive recreation through the saved state.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.AdsCampaignHelper;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceInfoProvider;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.cmd.CheckNetworkCommand;
import ru.pelraro.mailbox.cmd.database.ClearMailContentCmd;
import ru.pelraro.mailbox.cmd.database.DatabaseBatchCommand;
import ru.pelraro.mailbox.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sync.AccountFutureCallback;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.AccessorFragment;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.util.ContactShortcutUpdater;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SplashScreenActivity")
public class SplashScreenActivity extends AccessActivity implements InterstitialsFragment.Callback {
    private static final Log LOG = Log.getLog(SplashScreenActivity.class);

    /**
     * Application-wide data manager assigned in onCreate. It supplies the stored profiles and the
     * current mailbox context used by every decision in proceed.
     */
    private CommonDataManager dataManager;

    /**
     * Bound to the main looper, so proceedRunnable and the UI work it triggers run on the UI
     * thread. onDestroy removes the pending runnable from this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by whichever of onFinished or showInterstitialOrContinue runs first. onFinished opens
     * the main screen only if this is already true. It is not saved with the instance state.
     */
    private boolean adReady = false;

    /**
     * The login being resolved. It is taken from the intent extra in proceed or from the account
     * name returned by a credential update. Null means no login is known, and continueWithLogin
     * then skips the credential update.
     */
    private String login;

    /**
     * True once proceedRunnable has run, and saved across recreation. proceed starts the logout
     * add-account flow and the new-account request only while it is false, so a recreated instance
     * does not launch those flows twice.
     */
    private boolean postResumeAccessed;

    /**
     * Set once ProgressAccessEvent has posted proceedRunnable. It is saved with the state: a
     * restore during the splash delay (onDestroy removed the pending runnable) dispatches the
     * event again.
     */
    private boolean proceedScheduled;

    /**
     * Account store used to add, update and remove accounts and to check profile validity in
     * setNextAccount and hasMoreValidProfiles.
     */
    private AccountStore authenticator;
    /**
     * Filled in onCreate. It is read only by the install analytics getters, which run from
     * onPostCreate after onCreate.
     */
    private DeviceInfo deviceInfo;

    /**
     * This is the delayed continuation posted by ProgressAccessEvent after the splash delay. The
     * flag is set only after proceed returns, so the checks of postResumeAccessed inside
     * proceed still see the value from before this run.
     */
    private final Runnable proceedRunnable = new Runnable() {
        @Override
        public void run() {
            proceed();
            postResumeAccessed = true;
        }
    };


    /**
     * On success the returned name replaces login and continueWithLogin runs again, so a name
     * matching a stored profile selects it and any other name requests another update. Auth or
     * network failure closes the splash.
     */
    final AccountManagerCallback<Bundle> updateCredentialsCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new AccountFutureCallback(future) {
                @Override
                public void onSuccess(String accountName) {
                    LOG.d("mUpdateCredentialsCallback onSuccess");
                    login = accountName;
                    continueWithLogin();
                }

                @Override
                public void onAuthFail() {
                    LOG.d("mUpdateCredentialsCallback onAuthFail()");
                    finish();
                }

                @Override
                public void onNetworkException() {
                    LOG.d("mUpdateCredentialsCallback onNetworkException()");
                    finish();
                }
            };
        }
    };

    /**
     * On success the returned login is ignored, and the current profile's authorization decides
     * between the main screen and a credential update. Failure closes the splash.
     */
    final AccountManagerCallback<Bundle> addAccountCallback = new AccountManagerCallback<Bundle>() {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            new AccountFutureCallback(future) {
                @Override
                public void onSuccess(String login) {
                    LOG.d("mAddAc\u0441ountCallback onSuccess()");
                    openMainScreenIfAuthorized();
                }

                @Override
                public void onAuthFail() {
                    LOG.d("mAddAc\u0441ountCallback onAuthFail()");
                    finish();
                }

                @Override
                public void onNetworkException() {
                    LOG.d("mAddAc\u0441ountCallback onNetworkException()");
                    finish();
                }
            };
        }
    };

    @SuppressLint("NewApi")
    @Override
    @UseCaseAnalytics
    protected void onCreate(Bundle savedInstanceState) {
        // The start time is recorded before super.onCreate so the trace covers the whole launcher
        // creation.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.SplashScreenActivity");
        LOG.d("SplashScreenActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        dataManager = CommonDataManager.from(getApplicationContext());
        // The interstitial for the splash location is attached here. When a login is resolved,
        // showInterstitialOrContinue checks for it to decide between waiting for the ad and
        // opening the main screen directly.
        InterstitialsFragment.show(this, new InterstitialAdvertisingContentInfo(Advertising.Location.SPLASH), true);
        authenticator = Authenticator.from(this);
        // A missing key reads as false, so a bundle without these entries behaves like a restore
        // from before the delay.
        postResumeAccessed = savedInstanceState != null && savedInstanceState.getBoolean("extra_post_resume_accessed");
        proceedScheduled = savedInstanceState != null && savedInstanceState.getBoolean("extra_proceed_scheduled");
        // The progress event, which schedules proceedRunnable, is dispatched on a fresh start. On
        // a restore it is dispatched only if the previous instance had already scheduled or run
        // proceedRunnable. A restore from before that point dispatches nothing here: the pending
        // event comes back with the accessor fragment's saved state.
        if (savedInstanceState == null || postResumeAccessed || proceedScheduled) {
            dispatchAccessEvent(new ProgressAccessEvent(getAccessorFragment()));
        }
        new ContactShortcutUpdater(getContext()).update();
        deviceInfo = DeviceInfoProvider.from(this).getDeviceInfo();
        // Tracking is skipped when the instance is an AnalyticsExempt. Every tracking call in this
        // class uses the same guard.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "");
        }
    }


    /**
     * Stores both flags under the keys that onCreate reads back, so restore can decide whether to
     * dispatch the progress event again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_post_resume_accessed", postResumeAccessed);
        outState.putBoolean("extra_proceed_scheduled", proceedScheduled);
    }

    /**
     * Left empty, so the splash itself never fails a PIN check. The access events dispatched here
     * still run through the accessor fragment.
     */
    @Override
    protected void checkPinAccess() throws AccessibilityException {}

    /**
     * Returns a boxed Boolean. Below API 24 it returns null, and String.valueOf then puts "null"
     * into the launch analytics map.
     */
    public Boolean getNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        } else {
            return null;
        }
    }

    /**
     * Starts a network check through the request arbiter with no callback, sends install analytics
     * once, and then reports the launch state. With two stored profiles, Mailboxes_connected is
     * "2".
     */
    @Analytics
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final RequestArbiter arbiter = RequestArbiter.from(getApplicationContext());
        new CheckNetworkCommand(getApplicationContext(), null).execute(arbiter);
        LOG.d("SplashScreenActivity finish onPostCreate");

        if (isFirstLaunch()) {
            sendInstallAnalytics();
        }

        // LinkedHashMap keeps the keys in insertion order in the event payload.
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("Orientation", String.valueOf(getOrientationStr()));
        dataMap.put("Mailboxes_connected", String.valueOf(getAccountsCount()));
        dataMap.put("Mailboxes_domains", String.valueOf(getAccountsDomains()));
        dataMap.put("Threads", String.valueOf(isThreadsEnabled()));
        dataMap.put("areNotificationsEnabled", String.valueOf(getNotificationsEnabled()));
        dataMap.put("Ad", String.valueOf(isAdvertisingEnabled()));
        dataMap.put("metathread", String.valueOf(isMetaThreadsEnabled()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackEvent("AppLaunch_State", dataMap);
        }
    }

    /**
     * The first-launch flag is written false before tracking, so a later launch skips this even if
     * tracking fails. apply writes asynchronously.
     */
    @Analytics
    private void sendInstallAnalytics() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("app_first_launch", false).apply();
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("Version", String.valueOf(getAppVersion()));
        dataMap.put("Platform", String.valueOf(getPlatform()));
        dataMap.put("OS_Version", String.valueOf(getOsVersion()));
        dataMap.put("Language", String.valueOf(getLanguage()));
        dataMap.put("Device_Model", String.valueOf(getDeviceName()));
        dataMap.put("getRegion", String.valueOf(getRegion()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackEvent("AppInstall_State", dataMap);
        }
    }

    /**
     * An absent key reads as true, so a fresh install counts as a first launch until
     * sendInstallAnalytics writes false.
     */
    private boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_first_launch", true);
    }

    /**
     * Returns the string "false" when there is no current profile instead of querying the thread
     * preference.
     */
    @Keep
    private String isMetaThreadsEnabled() {
        MailboxProfile profile = getCommonDataManager().getMailboxContext().getProfile();
        return Boolean.toString(profile != null && ThreadPreferenceActivity.isMetaThreadsEnabledForProfile(this, profile));
    }

    @Keep
    private String getAppVersion() {
        return deviceInfo.getAppVersion();
    }

    @Keep
    private String getPlatform() {
        return deviceInfo.getOs();
    }

    @Keep
    private String getOsVersion() {
        return deviceInfo.getOsVersion();
    }

    @Keep
    private String getLanguage() {
        return deviceInfo.getLanguage();
    }

    /**
     * Uses the static device name, not the instance read in onCreate.
     */
    @Keep
    private String getDeviceName() {
        return DeviceInfo.getDeviceName();
    }

    @Keep
    private String getRegion() {
        return deviceInfo.getCountry();
    }

    /**
     * Any orientation other than portrait, including an undefined one, is reported as "Landscape".
     */
    @Keep
    private String getOrientationStr() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
    }

    @Keep
    private int getAccountsCount() {
        return dataManager.getAccounts().size();
    }

    /**
     * Adds one domain per stored profile in list order, duplicates included. Two profiles on the
     * same domain d give "d,d", and no profiles give an empty string.
     */
    @Keep
    private String getAccountsDomains() {
        final List<String> domains = new ArrayList<>();
        for (MailboxProfile profile : dataManager.getAccounts()) {
            domains.add(Authenticator.getDomain(profile.getLogin()));
        }
        return TextUtils.join(",", domains);
    }

    /**
     * Each pass overwrites the flag, so the result is the setting of the last profile in the list.
     * It is false when there are no profiles.
     */
    @Keep
    private boolean isThreadsEnabled() {
        boolean isThreadsEnabled = false;
        for (MailboxProfile profile : dataManager.getAccounts()) {
            isThreadsEnabled = ThreadPreferenceActivity.isThreadsEnabledForProfile(this, profile);
        }
        return isThreadsEnabled;
    }

    @Keep
    private String isAdvertisingEnabled() {
        return BaseSettingsActivity.isAdsEnabled(getActivity()) ? "on" : "off";
    }


    /**
     * The extras pre-fill the login and service type on the add-account screen. The result arrives
     * in addAccountCallback, and the zero transition suppresses the activity animation.
     */
    private void requestAccountAdd(String login, String serviceType) {
        Bundle loginExtras = new Bundle();
        loginExtras.putString("add_account_login", login);
        loginExtras.putString("EMAIL_SERVICE_TYPE", serviceType);
        authenticator.addAccount(
                "com.my.mail",
                "ru.pelraro",
                null,
                loginExtras,
                this,
                addAccountCallback, null);
        overridePendingTransition(0, 0 /*no animation*/);
    }

    /**
     * Same flow as requestAccountAdd but without extras, so the add-account screen starts empty.
     */
    private void requestNewAccount() {
        authenticator.addAccount(
                "com.my.mail",
                "ru.pelraro",
                null,
                null,
                this,
                addAccountCallback, null);
        overridePendingTransition(0, 0 /*no animation*/);
    }

    /**
     * A null or empty argument falls back to the login field. If both are empty, the Account
     * constructor throws IllegalArgumentException.
     */
    private void requestCredentialsUpdate(String login) {
        final String userName = TextUtils.isEmpty(login) ? this.login : login;
        final Account account = new Account(userName, "com.my.mail");
        authenticator.updateCredentials(
                account, "ru.pelraro", null, this, updateCredentialsCallback, null);
        overridePendingTransition(0, 0 /*no animation*/);
    }

    /**
     * Sends distributor analytics once per install before deciding, then checks that every stored
     * account is present in AccountManager before any profile branch runs.
     */
    private void proceed() {
        Intent intent = getIntent();
        String extraLogin = intent.getStringExtra("account_login");
        if (extraLogin != null) {
            // The login is lowercased so that it compares equal to the stored profile logins in
            // selectProfileForLogin.
            login = extraLogin.toLowerCase();
        }
        LOG.d("Using extra login: " + login);
        LOG.d("Sending distributors...");
        sendDistributorInfo();
        if (!dataManager.isAllAccountsInAccountManager()) {
            LOG.d("Not all accounts are synced with AccountManager. Showing ErrorInAccountsDialog...");
            // commitAllowingStateLoss is used because proceed runs from a delayed post that can
            // fire after the state has been saved, when a plain commit would throw.
            getSupportFragmentManager().beginTransaction().add(new NoAccountsDialog(), "tag_no_accounts_dialog")
                    .commitAllowingStateLoss();
        } else {
            final MailboxProfile profile = dataManager.getMailboxContext().getProfile();
            LOG.d("Using profile " + profile);
            LOG.d("Using action " + getIntent().getAction());
            // The branches are checked in priority order. If postResumeAccessed is already true
            // and no profile is current or valid, none of them applies and the splash just stays
            // open.
            if (TextUtils.equals("check_access", getIntent().getAction())) {
                // This passes the raw extra, not the lowercased login field.
                dispatchAccessEvent(new CheckAccessEvent(getAccessorFragment(), getIntent().getStringExtra("account_login")));
            } else if ("ru.pelraro.mailapp.ACTION_LOGOUT".equals(getIntent().getAction()) && !postResumeAccessed) {
                String serviceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
                LOG.d(String.format("Requesting account add with login: %s, and service type %s", login, serviceType));
                requestAccountAdd(login, serviceType);
            } else if (hasCurrentProfile()) {
                // An unauthorized current profile is swapped for another valid one if any exists.
                // Otherwise SetProfileEvent asks to sign in again or to add a new account.
                if (isUnauthorized(profile.getLogin())) {
                    LOG.d("Profile exists but not authorized");
                    if (hasMoreValidProfiles()) {
                        LOG.d("Setting next account...");
                        setNextAccount();
                    } else {
                        LOG.d("No more valid accounts. Switching to next account...");
                        setAccountEvent(new SetProfileEvent(this, profile));
                    }
                } else {
                    LOG.d("Profile exists and authorized. Loading accounts...");
                    // The browser session is set up before continueWithLogin may open the main
                    // screen.
                    dataManager.setUpSessionInBrowser();
                    continueWithLogin();
                }
            } else if (hasMoreValidProfiles()) {
                LOG.d("Profile not exists but others are. Switching to next...");
                setNextAccount();
            } else if (!postResumeAccessed) {
                LOG.d("No accounts exists at all. Requesting next account...");
                requestNewAccount();
            }
        }
    }

    /**
     * Both paths must report before the main screen opens. For example, if the ad ends first, the
     * flag is only set, and the later showInterstitialOrContinue drives the second call. The slide
     * stack opens only while this activity is on top.
     */
    @Override
    public void onFinished() {
        if (adReady) {
            if (isActivityOnTop()) {
                openSlideStack();
            }
        } else {
            adReady = true;
        }
    }

    private void openSlideStack() {
        dispatchAccessEvent(new OpenSlideStackEvent(getAccessorFragment()));
    }

    /**
     * After the base access check, a second call to onFinished with adReady true opens the slide
     * stack, so a delayed access check still leads to the main screen.
     */
    @Override
    public void onAccessCheckRequested() {
        super.onAccessCheckRequested();
        if (adReady) {
            onFinished();
        }
    }

    /**
     * Proceeding without a credential update happens in two cases. One is when no login is known.
     * The other is when the login matches an existing profile, in which case selectProfileForLogin
     * also switches to that profile. Any other login is sent to updateCredentials.
     */
    private void continueWithLogin() {
        if (login == null || selectProfileForLogin()) {
            showInterstitialOrContinue();
        } else {
            requestCredentialsUpdate(login);
        }
    }

    /**
     * This has a side effect. The first profile whose login equals the field exactly becomes the
     * current account. The comparison is case-sensitive, and proceed lowercases a login
     * taken from the intent extra.
     */
    private boolean selectProfileForLogin() {
        for (MailboxProfile account : dataManager.getAccounts()) {
            if (account.getLogin().equals(login)) {
                dataManager.setAccount(account);
                return true;
            }
        }
        return false;
    }

    private boolean hasCurrentProfile() {
        return dataManager.getMailboxContext().getProfile() != null;
    }


    /**
     * Reads the current profile after an account add and expects it to be non-null. The deleted
     * flag is only logged. An authorized profile opens the main screen directly without the
     * interstitial.
     */
    private void openMainScreenIfAuthorized() {
        final String accountName = dataManager.getMailboxContext().getProfile().getLogin();
        final boolean deleted = MailboxProfile.isAccountDeleted(getAccountManager(), accountName);
        LOG.d("is Account deleted = " + deleted);
        if (isUnauthorized(accountName)) {
            requestCredentialsUpdate(accountName);
        } else {
            openMainScreen();
        }
    }

    /**
     * True only when the account's user data holds exactly the unauthorized marker. Missing user
     * data returns null, and equals then gives false.
     */
    private boolean isUnauthorized(String account) {
        return "value_unauthorized".equals(
                Authenticator.from(getApplication()).getUserData(new Account(account, "com.my.mail"), "key_unauthorized"));
    }

    /**
     * Without an interstitial fragment the main screen opens at once. Otherwise adReady is set and
     * the fragment is resumed, so its later onFinished call opens the slide stack.
     */
    private void showInterstitialOrContinue() {
        final InterstitialsFragment interstitials = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        if (interstitials == null) {
            openMainScreen();
        } else {
            adReady = true;
            interstitials.onActivityResumed();
        }
    }

    /**
     * CLEAR_TOP reuses an existing main screen in the task, and finish removes the splash so Back
     * does not return to it.
     */
    private void openMainScreen() {
        startActivity(new Intent(this, SlideStackActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * The key's presence, not its value, marks that the distributor event was sent, so the event
     * goes out at most once per preference store.
     */
    private void sendDistributorInfo() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!defaultSharedPreferences.contains("distributor_key")) {
            trackDistributorEvent(defaultSharedPreferences);
        }
    }

    /**
     * The key is written before tracking, so a failed track is not retried. The current
     * distributor is always reported as "google".
     */
    @Analytics
    public void trackDistributorEvent(SharedPreferences defaultSharedPreferences) {
        defaultSharedPreferences.edit().putString("distributor_key", "yes").apply();
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put("Current", String.valueOf("google"));
        dataMap.put("First", String.valueOf(getFirstDistributor()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackEvent("PartnerBuild_Event", dataMap);
        }
    }

    @Keep
    private AdsCampaignHelper.Distributor getFirstDistributor() {
        return AdsCampaignHelper.getFirstDistributor(this);
    }

    /**
     * Wipes mail content, the cache, the current login preference and every account of this type.
     * It then starts a fresh splash and finishes this one, and resets the widget, push
     * registration and registrations held by the data manager.
     */
    private void logoutAndClear() {
        clearMailContent();
        dataManager.clearCache();
        clearCurrentLogin();
        removeAllAccounts();
        restartSplash();
        finish();
        AppWidgetHelper.resetWidget(this);
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        dataManager.unregisterAll();
    }

    /**
     * The null callback and handler make each removal fire-and-forget. The loop does not wait for
     * any removal to complete.
     */
    private void removeAllAccounts() {
        for (Account account : authenticator.getAccountsByType("com.my.mail")) {
            authenticator.removeAccount(
                    account, (AccountManagerCallback) null, (Handler) null);
        }
    }

    private void clearCurrentLogin() {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sp.remove("cur_account_login");
        sp.apply();
    }

    /**
     * The new intent carries no action or extras, so the restarted splash takes the normal path
     * through proceed.
     */
    private void restartSplash() {
        final Intent splashIntent = createIntent(this);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
    }

    /**
     * A single batch command clears the stored mail content and is executed through the request
     * arbiter.
     */
    private void clearMailContent() {
        DatabaseBatchCommand.createBatch(new ClearMailContentCmd(getApplication(), null))
                .execute(RequestArbiter.from(getContext()));
    }

    /**
     * Sorts by MailboxProfile's natural order. It counts a profile only if it is valid and
     * AccountManager also holds an account whose name equals its login exactly, so it can be
     * stricter than setNextAccount.
     */
    private boolean hasMoreValidProfiles() {
        final List<MailboxProfile> accounts = dataManager.getAccounts();
        Collections.sort(accounts);
        LOG.d("hasMoreValidProfiles() after sort=" + accounts);
        for (MailboxProfile profile : accounts) {
            AccountStore authenticator = Authenticator.from(getApplication());
            if (profile.isValid(this.authenticator) && isAccountInManager(profile, authenticator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The match is case-sensitive equals on the account name. For example, AccountManager name
     * "A@d" does not match profile login "a@d".
     */
    private boolean isAccountInManager(final MailboxProfile profile, AccountStore authenticator) {
        return CollectionUtils.exists(Arrays.asList(authenticator.getAccountsByType("com.my.mail")), new Predicate<Account>() {
            @Override
            public boolean evaluate(Account object) {
                return matchesLogin(object);
            }

            public boolean matchesLogin(Account account) {
                return account.name.equals(profile.getLogin());
            }
        });
    }

    /**
     * This picks the first valid profile in sorted order and opens the main screen for it. If none
     * is valid, nothing happens and the activity stays open. Unlike hasMoreValidProfiles, it does
     * not check AccountManager.
     */
    private void setNextAccount() {
        final List<MailboxProfile> accounts = dataManager.getAccounts();
        Collections.sort(accounts);
        LOG.d("setNextAccount() accounts after sort() + " + accounts);
        for (MailboxProfile profile : accounts) {
            if (profile.isValid(authenticator)) {
                dataManager.setAccount(profile);
                LOG.d("setNextAccount() setting next: " + profile.getLogin());
                openMainScreen();
                break;
            }
        }
    }

    /**
     * Removing the pending runnable stops proceed from running on a destroyed activity. onCreate
     * then uses the saved flags to dispatch the progress event again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(proceedRunnable);
    }

    /**
     * Starts the splash with the logout action and the login extra. proceed lowercases that login
     * and, on the first run, requests an account add pre-filled with it.
     */
    public static void startLogout(Context context, String account) {
        Intent intent = SplashScreenActivity.createIntent(context);
        intent.putExtra("account_login", account);
        intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, SplashScreenActivity.class);
    }

    @Override
    protected void onResume() {
        // Like the start and create times, this is recorded before the super call.
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.SplashScreenActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.SplashScreenActivity");
        super.onStart();
    }

    /**
     * Static, so it reaches the activity through getActivity instead of an enclosing instance.
     * Sign-in updates the credentials for the event's login, and cancel starts a new account.
     */
    private static class SetProfileEvent extends SetAccountEvent<SplashScreenActivity> {
        private static final long serialVersionUID = -8353169265988414299L;

        public SetProfileEvent(SplashScreenActivity activity, MailboxProfile account) {
            super(activity, account);
        }

        @Override
        public void onSignInButtonClick() {
            getActivity().requestCredentialsUpdate(getLogin());
        }

        @Override
        public void onCancelButtonClick() {
            getActivity().requestNewAccount();
        }
    }

    /**
     * Not cancelable, so the user has to choose one of its two buttons. As a non-static inner
     * class, it calls the enclosing activity's logoutAndClear directly.
     */
    @SuppressLint("ValidFragment")
    private class NoAccountsDialog extends DialogFragment {

        public NoAccountsDialog() {
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.error_no_profiles_message));
            builder.setPositiveButton(getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
                @Analytics
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutAndClear();
                    // logoutAndClear finishes the activity, so the fragment may already be
                    // detached. An AnalyticsExempt context is then used, and the guard below skips
                    // tracking.
                    ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
                    Map<String, String> dataMap = new LinkedHashMap<>();
                    dataMap.put("Action", String.valueOf("Continue"));
                    if (!(context instanceof AnalyticsExempt)) {
                        AnalyticsTracker.from(context).trackEvent("NoAccountInAccountManager_Action", dataMap);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Analytics
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                    ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
                    Map<String, String> dataMap = new LinkedHashMap<>();
                    dataMap.put("Action", String.valueOf("Cancel"));
                    if (!(context instanceof AnalyticsExempt)) {
                        AnalyticsTracker.from(context).trackEvent("NoAccountInAccountManager_Action", dataMap);
                    }
                }
            });
            // The factory builder's create result wraps the platform dialog that this fragment
            // displays.
            return builder.create().getDialog();
        }
    }

    /**
     * Checks access for the login taken from the intent extra. The main screen opens and the event
     * completes only if checkAccess returns without throwing.
     */
    private static class CheckAccessEvent extends FragmentAccessEvent<AccessorFragment> {

        private static final long serialVersionUID = 4238563688110774995L;

        private final String mLogin;

        protected CheckAccessEvent(AccessorFragment accessor, String login) {
            super(accessor);
            mLogin = login;
        }

        @Override
        public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
            BaseMailboxContext context = new BaseMailboxContext(new MailboxProfile(mLogin));
            new AuthAccess(getAppContextOrThrow(), context).checkAccess();
            SplashScreenActivity activity = (SplashScreenActivity) getFragmentOrThrow().getActivity();
            activity.openMainScreen();
            onEventComplete();
        }
    }

    /**
     * Each subclass supplies only its action. access builds an action builder bound to the
     * callback holder, runs that action, and marks the event complete. onCancelled returns false.
     */
    private static abstract class BaseAccessEvent2 extends FragmentAccessEvent<AccessorFragment> {

        private static final long serialVersionUID = 8837108892653391093L;

        protected BaseAccessEvent2(AccessorFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
            AccessorFragment fragment = getFragmentOrThrow();
            prepareBuilder(callbackHolder, getDataManagerOrThrow()).doAction(getAction(fragment));
            onEventComplete();
        }

        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder callbackHolder, CommonDataManager commonDataManager) {
            return new ActionBuilderImpl<>(commonDataManager.getApplicationContext(), commonDataManager)
                    .withAccessCallBack(callbackHolder);
        }

        @NonNull
        protected abstract ActionBuilder.AccessAction getAction(AccessorFragment fragment);

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Its builder skips the authorized access check, so the progress step runs before any profile
     * is known to be signed in.
     */
    private static class ProgressAccessEvent extends BaseAccessEvent2 {

        private static final long serialVersionUID = 6950053165241164469L;

        protected ProgressAccessEvent(AccessorFragment fragment) {
            super(fragment);
        }

        @Override
        protected ActionBuilderImpl<?> prepareBuilder(AccessCallBackHolder callbackHolder, CommonDataManager commonDataManager) {
            return super.prepareBuilder(callbackHolder, commonDataManager)
                    .withoutAuthorizedAccessCheck();
        }

        @Override
        @NonNull
        protected ActionBuilder.AccessAction getAction(final AccessorFragment fragment) {
            return new ActionBuilder.AccessAction() {
                @Override
                public void run() {
                    final SplashScreenActivity activity = (SplashScreenActivity)fragment.getActivity();
                    //noinspection ConstantConditions
                    activity.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    activity.findViewById(R.id.textView1).setVisibility(View.GONE);
                    // The flag is set before posting, so a state save during the delay records
                    // that the event has already been consumed.
                    activity.proceedScheduled = true;
                    // The delay comes from the splash delay setting. proceedRunnable then runs
                    // proceed and sets postResumeAccessed.
                    activity.handler.postDelayed(activity.proceedRunnable, BaseSettingsActivity.getSplashDelay(activity));
                }
            };
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Dispatched from onFinished. It keeps the default builder, with the authorized access check,
     * before opening the main screen.
     */
    private static class OpenSlideStackEvent extends BaseAccessEvent2 {

        private static final long serialVersionUID = 6950053165241164469L;

        protected OpenSlideStackEvent(AccessorFragment fragment) {
            super(fragment);
        }

        @Override
        @NonNull
        protected ActionBuilder.AccessAction getAction(final AccessorFragment fragment) {
            return new ActionBuilder.AccessAction() {
                @Override
                public void run() throws AccessibilityException {
                    SplashScreenActivity activity = (SplashScreenActivity) fragment.getActivity();
                    activity.openMainScreen();
                }
            };
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }
}
