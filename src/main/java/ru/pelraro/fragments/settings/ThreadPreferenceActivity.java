/*
 * Settings screen with a threads checkbox for each account and, for accounts whose configuration
 * status is USE_UI_FLAG, a meta-threads checkbox. It also offers static helpers that decide
 * whether threads or meta threads are in effect for a profile. A checkbox click does not store the
 * value itself: the listener shows a "sync in progress" summary, asks the data manager to change
 * the setting and returns false, and callbacks later clear the summary or report failure. When a
 * preference with one of these keys changes, onSharedPreferenceChanged recomputes the effective
 * state and sets the checkbox with its listener detached. Keys are a fixed prefix plus the login,
 * and extractLogin reverses them.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.helpers.HelpersApi;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.SnackbarFactory;

public class ThreadPreferenceActivity extends BaseAccountPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity's create time is recorded with Firebase Performance's app start trace
        // before the superclass runs; onStart and onResume do the same for their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.ThreadPreferenceActivity");
        super.onCreate(savedInstanceState);
        trackMetaThreadsStatus();
    }

    private void trackMetaThreadsStatus() {
        // One view event is sent per qualifying account; two accounts with status USE_UI_FLAG
        // produce two events.
        for (MailboxProfile profile : getDataManager().getAccounts()) {
            if (getConfiguration().getMetaThreadStatusForAccount(profile.getLogin())
                    == Configuration.MetaThreadStatus.USE_UI_FLAG) {
                sendMetaThreadsViewEvent();
            }
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.thread_preference_activity_title);
    }

    @Override
    protected void addAccountPreferences(PreferenceScreen rootPreferenceScreen, MailboxProfile profile, int index) {
        PreferenceCategory category = new PreferenceCategory(this);
        // Only the first account's category uses the layout without a top part.
        if (index == 0) {
            category.setLayoutResource(R.layout.pref_category_without_top);
        }
        category.setTitle(profile.getLogin());
        rootPreferenceScreen.addPreference(category);
        addThreadsPreference(category, profile);
        // Accounts whose status is FORCE_ENABLED get no meta-threads checkbox, yet
        // isMetaThreadsEnabledForProfile reports true for them when the feature is supported.
        if (getConfiguration().getMetaThreadStatusForAccount(profile.getLogin())
                == Configuration.MetaThreadStatus.USE_UI_FLAG) {
            addMetaThreadsPreference(category, profile);
        }
    }

    @Analytics
    private void sendMetaThreadsViewEvent() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Casting to Object lets this instanceof check compile whatever the class hierarchy is.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(ThreadPreferenceActivity.this).track("metathreads_settings_View", params);
        }
    }

    @Analytics
    private void sendMetaThreadsActionEvent(Boolean enable) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // formatAction maps true to "turnon" and false to "turnoff". isSuppressed returns false,
        // so only the exempt check gates the event.
        ActionTracker actionTracker = new ActionTracker();

        String action = String.valueOf(actionTracker.formatAction(enable));
        params.put("action", action);
        boolean suppressed = actionTracker.isSuppressed();

        if (!((Object) this instanceof AnalyticsExempt) && !suppressed) {
            AnalyticsTracker.from(ThreadPreferenceActivity.this).track("metathreads_settings_Action", params);
        }
    }
    private Configuration getConfiguration() {
        return ConfigurationProvider2.from(getApplicationContext()).getConfiguration();
    }
    private void addThreadsPreference(PreferenceCategory category, MailboxProfile profile) {
        CheckBoxPreference threadsPreference = new CheckBoxPreference(this);
        // An unsupported account gets a disabled checkbox with no key and no listener, so it is
        // not tied to a stored value and findPreference by key never returns it.
        if (isThreadsFeatureSupported(this, profile)) {
            threadsPreference.setKey(threadsPrefKey(profile));
            threadsPreference.setOnPreferenceChangeListener(new ThreadChangeListener());
        } else {
            threadsPreference.setEnabled(false);
        }
        threadsPreference.setTitle(getString(R.string.prefs_threads_enabled));
        category.addPreference(threadsPreference);
    }

    private void addMetaThreadsPreference(PreferenceCategory category, MailboxProfile profile) {
        CheckBoxPreference metaThreadsPreference = new CheckBoxPreference(this);
        if (isMetaThreadsFeatureSupported(profile)) {
            metaThreadsPreference.setKey(metaThreadsPrefKey(profile));
            metaThreadsPreference.setOnPreferenceChangeListener(new MetaThreadChangeListener());
        } else {
            metaThreadsPreference.setEnabled(false);
        }
        metaThreadsPreference.setTitle(getString(R.string.prefs_meta_threads_enabled));
        category.addPreference(metaThreadsPreference);
    }

    /**
     * Applies to the current mailbox profile. SyncCallback does nothing on success and shows a
     * snackbar on failure.
     */
    public static void enableThreadsForDefaultAccount(Context context) {
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile currentProfile = dataManager.getMailboxContext().getProfile();
        dataManager.setThreadsEnable(currentProfile.getLogin(), true, new SyncCallback(context));
    }

    public void setThreadsEnabled(Context context, String profileName, boolean enabled) {
        // ActivitySyncCallback clears the "sync in progress" summary whichever way the request
        // ends.
        CommonDataManager.from(context).setThreadsEnable(profileName, enabled, new ActivitySyncCallback(this, profileName));
    }

    public void setMetaThreadsEnabled(Context context, String profileName, boolean enabled) {
        // The analytics action is sent as soon as the change is requested, before its outcome is
        // known.
        getDataManager().setMetaThreadsEnabled(enabled, profileName, new MetaThreadsCallback(profileName));
        sendMetaThreadsActionEvent(enabled);
    }

    public static boolean isCurrentThreadsEnabled(Context context) {
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile currentProfile = dataManager.getMailboxContext().getProfile();
        return isThreadsEnabledForProfile(context, currentProfile);
    }

    public static boolean isThreadsEnabledForProfile(Context context, MailboxProfile profile) {
        final boolean threadsFeatureSupported = isThreadsFeatureSupported(context, profile);
        // Both operands are evaluated, and the stored flag defaults to false, so the result is
        // true only when the feature is supported and the flag was saved as true.
        return threadsFeatureSupported & PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(threadsPrefKey(profile), false);
    }

    public static boolean isThreadsEnabledForLogin(Context context, String login) {
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile profile = dataManager.extractProfile(login);
        return isThreadsEnabledForProfile(context, profile);
    }

    public static boolean isMetaThreadsEnabledForProfile(Context context, MailboxProfile profile) {
        ConfigurationProvider2 configurationProvider = ConfigurationProvider2.from(context);
        Configuration.MetaThreadStatus metaThreadStatus = configurationProvider.getConfiguration()
                .getMetaThreadStatusForAccount(profile.getLogin());
        boolean isMetaThreadsPreferenceEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(metaThreadsPrefKey(profile), false);

        // Unsupported feature gives false; FORCE_ENABLED gives true regardless of the stored flag;
        // USE_UI_FLAG gives the stored flag; any other status gives false.
        return isMetaThreadsFeatureSupported(profile)
                && (metaThreadStatus == Configuration.MetaThreadStatus.FORCE_ENABLED
                || (metaThreadStatus == Configuration.MetaThreadStatus.USE_UI_FLAG && isMetaThreadsPreferenceEnabled));
    }

    private static boolean isThreadsFeatureSupported(Context context, MailboxProfile profile) {
        // Feature support is read from a new BaseMailboxContext built around the given profile.
        return new BaseMailboxContext(profile).isFeatureSupported(MailFeature.THREADS);
    }

    private static boolean isMetaThreadsFeatureSupported(MailboxProfile profile) {
        return new BaseMailboxContext(profile).isFeatureSupported(MailFeature.META_THREADS);
    }

    /**
     * For login "abc" this gives "prefs_key_threads_enabled_value_abc", the key under which the
     * threads checkbox is stored.
     */
    public static String threadsPrefKey(MailboxProfile profile) {
        return threadsPrefKeyForLogin(profile.getLogin());
    }

    public static String metaThreadsPrefKey(MailboxProfile profile) {
        return metaThreadsPrefKeyForLogin(profile.getLogin());
    }

    public static String metaThreadsPrefKeyForLogin(String login) {
        return "prefs_key_meta_threads_enabled_value_" + login;
    }

    public static String threadsPrefKeyForLogin(String login) {
        return "prefs_key_threads_enabled_value_" + login;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Keys of other preferences yield null and are ignored here.
        String login = extractLogin(key);
        if (!TextUtils.isEmpty(login)) {
            //restore checkbox
            CheckBoxPreference metaThreadsPreference = (CheckBoxPreference) findPreference(key);
            // There is no checkbox with this key when the feature is unsupported for that account,
            // or when the meta-threads checkbox was not added.
            if (metaThreadsPreference == null) {
                return;
            }
            Preference.OnPreferenceChangeListener changeListener = metaThreadsPreference.getOnPreferenceChangeListener();
            // The change listener is detached around setChecked and restored afterwards, so this
            // update is not handled as a user click that would start another sync.
            metaThreadsPreference.setOnPreferenceChangeListener(null);
            if (key.startsWith("prefs_key_threads_enabled_value_")) {
                // A MailboxProfile is built from the extracted login alone, which is enough to
                // derive the key and the feature check.
                metaThreadsPreference.setChecked(isThreadsEnabledForProfile(this, new MailboxProfile(login, null)));
            } else if (key.startsWith("prefs_key_meta_threads_enabled_value_")) {
                metaThreadsPreference.setChecked(isMetaThreadsEnabledForProfile(this, new MailboxProfile(login, null)));
            }
            metaThreadsPreference.setOnPreferenceChangeListener(changeListener);

        }
    }

    @Nullable
    public static String extractLogin(String key) {
        if (key != null) {
            if (key.startsWith("prefs_key_threads_enabled_value_")) {
                return key.substring("prefs_key_threads_enabled_value_".length());
            } else if (key.startsWith("prefs_key_meta_threads_enabled_value_")) {
                return key.substring("prefs_key_meta_threads_enabled_value_".length());
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.ThreadPreferenceActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.ThreadPreferenceActivity");
        super.onStart();
    }

    private class MetaThreadChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(R.string.meta_thread_preference_sync_in_progress);
            setMetaThreadsEnabled(ThreadPreferenceActivity.this, extractLogin(preference.getKey()), (Boolean) newValue);
            // Returning false keeps the click from storing the new value; the checkbox changes
            // only when the stored preference changes and onSharedPreferenceChanged reads it back.
            return false;
        }
    }

    private class ThreadChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(R.string.thread_preference_sync_in_progress);
            setThreadsEnabled(ThreadPreferenceActivity.this, extractLogin(preference.getKey()), (Boolean) newValue);
            // The same flow as the meta-threads listener: the summary marks the sync, and the
            // stored value, not the click, updates the checkbox.
            return false;
        }
    }

    /**
     * Holds the context weakly, so a pending request does not keep a closed screen alive; a
     * cleared reference skips the snackbar.
     */
    private static class SyncCallback implements HelpersApi.UpdateCallback {
        private final WeakReference<Context> contextRef;

        private SyncCallback(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure() {
            Context context = contextRef.get();
            if (context != null) {
                SnackbarFactory.from(context).builder().setText(R.string.thread_preference_sync_fail).show();
            }
        }
    }

    /**
     * Inner class, so it uses the activity's findPreference and application context directly.
     */
    private class MetaThreadsCallback implements DataManager.MetaThreadsOptionChangeListener {
        private final String login;

        MetaThreadsCallback(@NonNull String login) {
            this.login = login;
        }


        @Override
        public void onStateChanged(boolean isEnabled) {
            // The summary is cleared whichever state is reported.
            Preference preference = findPreference(metaThreadsPrefKeyForLogin(login));
            if (preference != null) {
                preference.setSummary("");
            }
        }

        @Override
        public void onUpdateOptionFailed() {
            Toast.makeText(getApplicationContext(), R.string.meta_threads_preference_sync_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the base behaviour first, so a failure still shows the snackbar, then clears the
     * threads checkbox summary for both outcomes.
     */
    private static class ActivitySyncCallback extends SyncCallback {
        private final WeakReference<PreferenceActivity> activityRef;
        private final String login;

        private ActivitySyncCallback(PreferenceActivity activity, String login) {
            super(activity);
            activityRef = new WeakReference<PreferenceActivity>(activity);
            this.login = login;
        }

        @Override
        public void onSuccess() {
            super.onSuccess();
            refreshSummary();
        }

        @Override
        public void onFailure() {
            super.onFailure();
            refreshSummary();
        }

        private void refreshSummary() {
            PreferenceActivity activity = activityRef.get();
            if (activity != null) {
                Preference preference = activity.findPreference(threadsPrefKeyForLogin(login));
                if (preference != null) {
                    preference.setSummary("");
                }
            }
        }
    }

    /**
     * Returns the value of the "action" analytics parameter and whether the event is held back.
     */
    public static class ActionTracker {
        public boolean isSuppressed() {
            return false;
        }

        public String formatAction(Boolean enable) {
            return enable ? "turnon" : "turnoff";
        }
    }

}
