/*
 * Builds the main settings screen from an XML preference resource, then prunes and wires its
 * entries according to the device's mail accounts, their features and the remote configuration.
 * onCreate inflates the screen, attaches listeners and logs a view event. onResume refreshes
 * summaries and enables entries per feature, and onSharedPreferenceChanged reacts to stored values
 * as they change. A credentials API client is built in onCreate, connected in onStart and
 * disconnected in onStop; the save-credential click listeners check that it is connected before
 * using it. Address-book sync ties together the checkbox, the READ_CONTACTS permission request and
 * its result callback.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.MailApplication;
import ru.pelraro.SignalIndicatorManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.cmd.UpdatePushPollingCmd;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.ShrinkJob;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.util.DbIntegrityReporter;
import ru.pelraro.util.ErrorInfo;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafeIntentResolver;
import ru.pelraro.ImageLoader;

/**
 * Extends BaseSettingsActivity, which supplies the init helpers, getShrinkDelay and getPushSummary
 * used here.
 */
public class SettingsActivity extends BaseSettingsActivity {

    /**
     * Built in onCreate, so it is non-null by onStart; it is only usable between connect in
     * onStart and disconnect in onStop, which is why SmartLockClickListener checks isConnected
     * first.
     */
    private GoogleApiClient googleApiClient;

    @Override
    @SuppressLint("NewApi")
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.SettingsActivity");
        super.onCreate(savedInstanceState);
        // Inflation must come before every setup call below, because they all find entries by key;
        // several of them dereference findPreference without a null check, so the resource must
        // contain those keys.
        addPreferencesFromResource(R.xml.preference);
        setupPreferences();
        setupGeneralCategory();
        setupDecorCategory();
        setupNotificationsCategory();
        setupAccountsCategory();
        // This must run after the preferences are inflated: removeFromCategory looks the entries up
        // in the "accounts" category and does nothing if they are absent.
        hideAccountPreferences();
        hidePersonalDataProcessing();
        setupSecurityPhoneSettings();

        // Only built here; connecting is left to onStart so the client follows the visible
        // lifecycle.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // LinkedHashMap keeps the three parameters in insertion order when the event is logged.
        Map<String, String> params = new LinkedHashMap<>();
        // The "Archive" value comes from isArchiveEnabled, which returns the screenshots-allowed
        // flag of the protection settings.
        params.put("Archive", String.valueOf(isArchiveEnabled()));
        params.put("Settings_Pin", String.valueOf(isPinEnabled()));
        params.put("TouchID", String.valueOf(isFingerPrintEnabled()));
        // Logging is skipped when this activity implements AnalyticsExempt; the same guard wraps
        // every event logged in this class.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Settings_View", params);
        }
    }

    private void hidePersonalDataProcessing() {
        // The entry stays only when the configuration allows it and at least one account supports
        // the feature; either being false removes it.
        final boolean visible = getConfiguration().isPersonalDataProcessingDenialVisible()
                && isFeatureSupported(MailFeature.DENY_PERSONAL_DATA_PROCESSING);
        if (!visible) {
            // removeDecorPreference does no null checks, so the key must exist inside the "decor"
            // group or this call fails.
            removeDecorPreference("prefs_key_appearance_personal_data_processing");
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.SettingsActivity");
        super.onStart();
        // connect is asynchronous, so isConnected can still be false right after start; the click
        // listener shows a toast in that case.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting in onStop pairs with the connect in onStart, so each start/stop cycle
        // leaves the client in the same state.
        googleApiClient.disconnect();
    }

    /**
     * The checkbox is enabled when any account supports the address book and READ_CONTACTS is
     * either granted or can still be requested. Example: feature supported, permission denied and
     * no longer requestable gives false, so the box is disabled and unchecked. If it is enabled, a
     * checked box stays checked only while the permission is granted.
     */
    private void updateAddressBookPreference() {
        final boolean isPhoneBookSupported = isFeatureSupported(MailFeature.ADDRESS_BOOK);
        final boolean isPermissionGranted = Permission.READ_CONTACTS.isGranted(this);
        final boolean permissionCanBeRequested = !Permission.READ_CONTACTS.cannotBeRequested(this);
        final boolean phoneBookCanBeEnabled = isPhoneBookSupported && (isPermissionGranted || permissionCanBeRequested);
        CheckBoxPreference addressBook = (CheckBoxPreference) findPreference("addressbook_sync");
        addressBook.setEnabled(phoneBookCanBeEnabled);

        if (!phoneBookCanBeEnabled) {
            addressBook.setChecked(false);
        } else {
            boolean isEnabled = addressBook.isChecked() && isPermissionGranted;
            addressBook.setChecked(isEnabled);
        }
    }

    private void hideAccountPreferences() {
        // When the data manager reports no such account, the three account-management entries are
        // removed from the "accounts" category.
        if (!(CommonDataManager.from(getApplicationContext()).hasMyComAccount(this))) {
            removeFromCategory("accounts", "security");
            removeFromCategory("accounts", "delete_account");
            removeFromCategory("accounts", "change_phone_number");
        }
    }

    private void setupSecurityPhoneSettings() {
        ConfigurationProvider2 configurationProvider = ConfigurationProvider2.from(getApplication());
        Configuration configuration = configurationProvider.getConfiguration();
        // An empty or null URL removes the entry; otherwise the URL is added as an extra to the
        // intent already declared on the entry, under the key named by R.string.extra_url.
        if (TextUtils.isEmpty(configuration.getSecuritySettingsUrl())) {
            removeFromCategory("accounts","security_phone_settings");
        } else {
            PreferenceCategory accountsCategory = (PreferenceCategory) findPreference("accounts");
            if (accountsCategory != null) {
                Preference securityPhone = accountsCategory.findPreference("security_phone_settings");
                if (securityPhone != null) {
                    Intent intent = securityPhone.getIntent();
                    if (intent != null) {
                        intent.putExtra(getString(R.string.extra_url), configuration.getSecuritySettingsUrl());
                    }
                }
            }

        }
    }

    /**
     * Does nothing when either the category or the entry is missing, so it is safe to call for
     * entries that were already removed; despite the local name it works on any category key.
     */
    private void removeFromCategory(String category, String resourceId) {
        PreferenceCategory securityCategory = (PreferenceCategory) findPreference(category);
        if (securityCategory != null) {
            Preference preference = securityCategory.findPreference(resourceId);
            if (preference != null) {
                securityCategory.removePreference(preference);
            }
        }
    }

    /**
     * Base initialisation runs first, then each entry's own setup; the method is protected, so a
     * subclass can override the whole sequence.
     */
    protected void setupPreferences() {
        initBasePreferences();
        initBaseChangeListeners();
        initBaseClickListeners();
        setupHelpLinkPreference();
        setupDbShrinkPreference();
        setupSmartLockPreferences();
        setupAvatarPreference();
        setupSnippetsPreference();
        setupAdsPreference();
        setupBlindCopyPreference();
        setupCrashTestPreference();
        setupErrorReportPreference();
        setupSignalIndicatorPreference();
    }

    private void setupSnippetsPreference() {
        // No null check: the resource must define this key. Returning true accepts the change, so
        // the new value is stored after the event is logged.
        findPreference("prefs_key_appearance_snippets")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    @Analytics
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("State", String.valueOf(newValue));
                        if (!((Object) SettingsActivity.this instanceof AnalyticsExempt)) {
                            AnalyticsTracker.from(SettingsActivity.this).logEvent("MessageList_Snippets_State", params);
                        }
                        return true;
                    }
                });
    }

    private void setupBlindCopyPreference() {
        // Same pattern as the snippets entry: the new value goes into the "Action" parameter and
        // the change is always accepted.
        findPreference("blind_copy").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            @Analytics
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf(newValue));
                if (!((Object) SettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(SettingsActivity.this).logEvent("Settings_bcc_Action", params);
                }
                return true;
            }
        });
    }

    private void setupCrashTestPreference() {
        Preference crashTest = findPreference("tratatata");
        if (crashTest != null) {
            crashTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    throw new IllegalStateException();
                }
            });
        }
    }

    private void setupErrorReportPreference() {
        // Each click reports a fixed assertion through DbIntegrityReporter, with a new
        // RuntimeException as cause and error info merged from fixed text and the application
        // context.
        Preference errorReport = findPreference("tratatatatam");
        if (errorReport != null) {
            errorReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DbIntegrityReporter.from(getApplicationContext(), "test")
                            .report("Test assertion",
                                    new RuntimeException("Cause message"),
                                    ErrorInfo.merge(ErrorInfo.fromText("Constant description\n"),
                                            ErrorInfo.fromContext(getApplicationContext())));
                    return true;
                }
            });
        }
    }

    private void setupAvatarPreference() {
        // No null check here either; the logged "State" is the new value converted with
        // String.valueOf, so a Boolean becomes "true" or "false".
        findPreference("prefs_key_appearance_avatar")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    @Analytics
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("State", String.valueOf(newValue));
                        if (!((Object) SettingsActivity.this instanceof AnalyticsExempt)) {
                            AnalyticsTracker.from(SettingsActivity.this).logEvent("MessageList_Avatars_State", params);
                        }
                        return true;
                    }
                });
    }

    private void setupAdsPreference() {
        Preference ads = findPreference("dont_use_this_password_jgeVjtimgjvjxm");
        // Unlike the snippets and avatar entries this one is optional, so a resource without the
        // key is tolerated.
        if (ads != null) {
            ads.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @Analytics
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("State", String.valueOf(newValue));
                    if (!((Object) SettingsActivity.this instanceof AnalyticsExempt)) {
                        AnalyticsTracker.from(SettingsActivity.this).logEvent("Settings_Ads_Action", params);
                    }
                    return true;
                }
            });
        }
    }

    private void setupDbShrinkPreference() {
        Preference dbShrinkButton = findPreference("db_shrink");
        if (dbShrinkButton != null) {
            dbShrinkButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The Handler is created on the UI thread during the click, so the runnable
                    // runs on the main looper after getShrinkDelay milliseconds; only then is the
                    // ShrinkJob scheduled as a unique, persisted job.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Locator.from(getApplicationContext())
                                    .locate(JobScheduler2.class)
                                    .schedule(new JobParams.Builder(new ShrinkJob())
                                            .setUnique()
                                            .setPersisted()
                                            .build());
                        }
                    }, BaseSettingsActivity.getShrinkDelay(getApplicationContext()));
                    // Returning true marks the click as handled before the delayed job has been
                    // scheduled.
                    return true;
                }
            });
        }
    }

    private void setupSignalIndicatorPreference() {
        Preference isSignalIndicatorEnabled = findPreference("is_signal_indicator");
        // The listener is attached only in alpha builds; elsewhere toggling just stores the value
        // and the manager is not told.
        if (isSignalIndicatorEnabled != null && SignalIndicatorManager.isAlphaBuild()) {
            isSignalIndicatorEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Locator.from(getApplication())
                            .locate(SignalIndicatorManager.class)
                            .setIndicatorsEnabled((boolean) newValue);
                    return true;
                }
            });
        }
    }

    private void setupSmartLockPreferences() {
        Preference saveToSmartLock = findPreference("save_to_smart_lock");
        if (saveToSmartLock != null) {
            // The login and password are read once, at setup, and kept in the listener; later
            // account changes are not seen until the activity is recreated.
            String login = getCurrentLogin();
            saveToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener(login, getAccountPassword(login)));
        }

        Preference saveWrongAccountToSmartLock = findPreference("save_wrong_account_to_smart_lock");
        if (saveWrongAccountToSmartLock != null) {
            // The other two entries use fixed credentials, so their dialogs do not depend on any
            // account present on the device.
            saveWrongAccountToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener("wrong_account", "123"));
        }

        Preference savePasswordToSmartLock = findPreference("save_account_with_wrong_pass");
        if (savePasswordToSmartLock != null) {
            savePasswordToSmartLock.setOnPreferenceClickListener(new SmartLockClickListener("test_account@inbox.example", "123"));
        }
    }

    /**
     * AccountManager.getPassword returns null when no password is stored; a null here makes "With
     * Pass" save the same credential as "Only login".
     */
    private String getAccountPassword(String login) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account account = new Account(login, "com.my.mail");
        return accountManager.getPassword(account);
    }

    private void setupHelpLinkPreference() {
        Preference helpLinkPreference = findPreference("help_link");
        if (helpLinkPreference != null) {
            helpLinkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openHelpLink(preference);
                    return true;
                }
            });
        }
    }

    @Analytics
    private void openHelpLink(Preference preference) {
        // withDefault(null) makes the resolver return null when no activity handles the intent, so
        // the snackbar replaces a startActivity call that would otherwise fail.
        ComponentName component = SafeIntentResolver.from(getBaseContext())
                .resolveActivity(preference.getIntent())
                .withDefault(null)
                .execute();

        if (component == null) {
            SnackbarFactory.from(getApplicationContext())
                    .error()
                    .setText(R.string.no_browser_to_open_link)
                    .show();
        } else {
            startActivity(preference.getIntent());
        }

        // The help event is logged with empty parameters whether or not a browser was found.
        Map<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Settings_Help_Action", params);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.SettingsActivity");
        super.onResume();
        // Refreshed on every resume so values changed in other screens show up when the user comes
        // back.
        refreshPreferenceSummaries();
        // Each of these keys must exist, since setPreferenceEnabledForFeature dereferences
        // findPreference directly.
        setPreferenceEnabledForFeature("folders", MailFeature.EDIT_FOLDERS_LIST);
        setPreferenceEnabledForFeature("filters", MailFeature.FILTERS);
        setPreferenceEnabledForFeature("name_and_avatar", MailFeature.USER_DATA);
        updateAddressBookPreference();
    }

    @NonNull
    private Configuration getConfiguration() {
        return Locator.from(getApplicationContext()).locate(ConfigurationProvider2.class).getConfiguration();
    }

    private void removeDecorPreference(String key) {
        PreferenceGroup group = (PreferenceGroup) findPreference("decor");
        group.removePreference(findPreference(key));
    }

    private void setPreferenceEnabledForFeature(String key, MailFeature feature) {
        boolean enabled = isFeatureSupported(feature);
        findPreference(key).setEnabled(enabled);
    }

    /**
     * Returns true if any account supports the feature and false when there are no accounts.
     * Example: with two accounts where only the second supports FILTERS the result is true; |=
     * does not short-circuit, so every account is queried.
     */
    private boolean isFeatureSupported(MailFeature feature) {
        final CommonDataManager manager = CommonDataManager.from(getApplicationContext());
        boolean isSupported = false;
        for (MailboxProfile mailbox : manager.getAccounts()) {
            isSupported |= manager.isFeatureSupported(mailbox.getLogin(), feature, this);
        }
        return isSupported;
    }

    private void refreshPreferenceSummaries() {
        updatePushSummary();
        updatePrefetchAttachSummary();
        updateShowImagesSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the listed keys are handled; any other key is ignored here.
        if (key.equals("addressbook_sync")) {
            syncAddressBook(sharedPreferences);
        } else if (key.equals("prefs_key_prefetch_attach")) {
            updatePrefetchAttachSummary();
        } else if (key.equals("show_images_settings_pref")) {
            updateShowImagesSummary();
        } else if (key.equals("db_shrink_alarm")) {
            // Reads the checkbox rather than the SharedPreferences argument to decide whether the
            // shrink scheduler is enabled or disabled.
            CheckBoxPreference dbShrinkAlarmPreference = (CheckBoxPreference) findPreference("db_shrink_alarm");
            MailApplication applicationContext = (MailApplication) getApplicationContext();
            if (dbShrinkAlarmPreference.isChecked()) {
                applicationContext.enableShrinkScheduler();
            } else {
                applicationContext.disableShrinkScheduler();
            }
        } else if ("ru.pelraro.avatar_reload_period_override".equals(key)) {
            ImageLoader.from(this).updateReloadPeriod();
        } else if ("ru.pelraro.key_pref_push_poll_time_override".equals(key)) {
            // Reads the current configuration and submits a command that reapplies push polling,
            // so a changed poll-time override takes effect without a restart.
            final Configuration config = Locator.from(this).locate(ConfigurationProvider2.class).getConfiguration();
            final CommonDataManager dataManager = CommonDataManager.from(this);
            final UpdatePushPollingCmd updateCommand = new UpdatePushPollingCmd(this, config);
            dataManager.submitRequest(updateCommand);
        }
    }

    private void syncAddressBook(SharedPreferences sharedPreferences) {
        // When the key is not stored yet, the default comes from the prefs_addressbook_sync
        // boolean resource.
        boolean isEnabled = sharedPreferences.getBoolean("addressbook_sync",
                getResources().getBoolean(R.bool.prefs_addressbook_sync));
        // If sync is on and the permission still needs asking, the request is made and its outcome
        // arrives in onRequestPermissionsResult. Otherwise, with the permission already granted, a
        // system contacts sync is requested whether the box is on or off.
        if (isEnabled && Permission.READ_CONTACTS.shouldBeRequested(this)) {
            Permission.READ_CONTACTS.request(this, RequestCode.GET_CONTACTS_PERMISSION);
        } else if (Permission.READ_CONTACTS.isGranted(this)) {
            requestSystemContactsSync();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateAddressBookPreference();
        if (Permission.READ_CONTACTS.isGranted(this)) {
            requestContactsSync();
        } else {
            setAddressBookChecked(false);
        }
    }

    private void setAddressBookChecked(boolean isChecked) {
        CheckBoxPreference addressBook = (CheckBoxPreference) findPreference("addressbook_sync");
        addressBook.setChecked(isChecked);
    }

    /**
     * Uses a different sync authority from requestSystemContactsSync: this one runs after a fresh
     * grant, the other when a permission already held is used.
     */
    private void requestContactsSync() {
        final CommonDataManager manager = CommonDataManager.from(getApplicationContext());
        manager.requestUrgentSync("com.my.mailbox.contacts");
    }

    private void requestSystemContactsSync() {
        final CommonDataManager manager = CommonDataManager.from(getApplicationContext());
        manager.requestUrgentSync("com.android.contacts");
    }

    private void updatePushSummary() {
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        Preference push = findPreference("push");
        Context context = this;
        // Push defaults to on when no value is stored, and the summary text follows that flag.
        boolean isChecked = preferences.getBoolean("push", true);
        push.setSummary(getPushSummary(isChecked, context));
    }

    private void updatePrefetchAttachSummary() {
        ListPreference preference = (ListPreference) findPreference("prefs_key_prefetch_attach");
        // The summary shows the human-readable entry for the stored value; getEntry gives null
        // when the value matches no entry, which clears the summary.
        preference.setSummary(preference.getEntry());
    }

    private void updateShowImagesSummary() {
        ListPreference preference = (ListPreference) findPreference("show_images_settings_pref");
        preference.setSummary(preference.getEntry());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final RequestCode request = RequestCode.from(requestCode);
        // Request codes other than the two cases are ignored.
        switch (request) {
            case VALIDATE_PIN_BEFORE_ENTER_SETTINGS:
                // Protection settings open only after the PIN check succeeds; a cancelled or
                // failed check leaves the user on this screen.
                if(resultCode == RESULT_OK) {
                    openPinProtectionSettings();
                }
                break;
            // This code is the one passed to startResolutionForResult in saveSmartLockCredential,
            // so it reports the outcome of the system save dialog.
            case SAVE_SMART_LOCK_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, "Credentials saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Canceled by user", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void openPinProtectionSettings() {
        startActivity(new Intent(this, ProtectionSettingsActivity.class));
    }

    /**
     * Holds one login/password pair and, on click, asks whether to save it with or without the
     * password.
     */
    private class SmartLockClickListener implements Preference.OnPreferenceClickListener {

        private final String login;
        private final String password;

        private SmartLockClickListener(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (googleApiClient.isConnected()) {
                new DialogBuilderFactory.AlertBuilder(SettingsActivity.this)
                        .setTitle("Save to SmartLock")
                        .setMessage("Save account \"" + login + "\" to SmartLock?")
                        .setPositiveButton("With Pass", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSmartLockCredential(login, password);
                            }
                        })
                        .setNegativeButton("Only login", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveSmartLockCredential(login, null);
                            }
                        })
                        .show();
            } else {
                Toast.makeText(SettingsActivity.this,
                        "GoogleAliClient not connected yet",
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    private void saveSmartLockCredential(String login, String password) {
        // A null password produces a login-only credential; that is how "Only login" and a missing
        // account password are both handled.
        Credential credential = new Credential.Builder(login)
                .setPassword(password)
                .build();
        // Success shows a toast at once. A status with a resolution launches the system UI, whose
        // result comes back to onActivityResult, and any other status, or a failure to launch,
        // shows "Save failed".
        Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResultCallback<Result>() {
            @Override
            public void onResult(Result result) {
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    Toast.makeText(SettingsActivity.this, "Credentials saved", Toast.LENGTH_SHORT).show();
                } else if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(SettingsActivity.this, RequestCode.SAVE_SMART_LOCK_ACCOUNT.id());
                    } catch (IntentSender.SendIntentException e) {
                        Toast.makeText(SettingsActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SettingsActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private String getCurrentLogin() {
        CommonDataManager manager = CommonDataManager.from(getApplicationContext());
        // Uses the mailbox context's current profile, so the credential offered belongs to the
        // active account rather than to every account.
        return manager.getMailboxContext().getProfile().getLogin();
    }

    @Keep
    private boolean isArchiveEnabled() {
        return ProtectionSettingsActivity.isScreenshotsAllowed(this);
    }

    @Keep
    private boolean isPinEnabled() {
        return ProtectionSettingsActivity.isPinEnabled(this);
    }

    @Keep
    private boolean isFingerPrintEnabled() {
        return ProtectionSettingsActivity.isFingerprintEnabled(this);
    }
}
