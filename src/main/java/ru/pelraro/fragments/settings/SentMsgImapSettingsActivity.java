package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Per-account "save sent messages" checkboxes, shown only for accounts whose login supports the
 * feature.
 */
public class SentMsgImapSettingsActivity extends BaseAccountPreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected String getTitleText() {
        return getString(R.string.save_sent_messages_imap_setting);
    }

    @Override
    protected void addAccountPreferences(PreferenceScreen screen, MailboxProfile profile, int index) {
        boolean isFeatureSupported = CommonDataManager.from(this).isFeatureSupported(profile.getLogin(), MailFeature.SAVE_SENT_MESSAGES_SETTINGS);
        if (isFeatureSupported) {
            PreferenceCategory preferenceCategory = new PreferenceCategory(this);
            // Первая категория отображается без верхнего отступа
            if (screen.getPreferenceCount() == 0) {
                preferenceCategory.setLayoutResource(R.layout.pref_category_without_top);
            }
            preferenceCategory.setTitle(profile.getLogin());
            screen.addPreference(preferenceCategory);

            CheckBoxPreference preference = new CheckBoxPreference(this);
            // The key embeds the login, so each account keeps its own boolean in the default
            // shared preferences.
            preference.setKey(buildPreferenceKey(profile));
            // The default is read through getDefaultValue, while isSaveSentEnabled falls back to
            // true when no value is stored.
            preference.setDefaultValue(isSaveSentEnabled(getApplicationContext(), profile.getLogin()));
            preference.setOnPreferenceChangeListener(this);
            preference.setTitle(getString(R.string.save_sent_messages_imap_setting));
            preferenceCategory.addPreference(preference);
        }
    }

    private static String buildPreferenceKey(MailboxProfile mailboxProfile) {
        return buildKeyForLogin(mailboxProfile.getLogin());
    }

    public static String buildKeyForLogin(String login) {
        return "imap_save_sent_messages_" + login;
    }

    public static boolean isSaveSentEnabled(Context context, String login) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(buildKeyForLogin(login), true);
    }

    @Analytics
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final Map<String, String> params = new LinkedHashMap<>();
        PreferenceKeyParser parser = new PreferenceKeyParser();
        // extractDomain throws unless the key has exactly one '@', so a login without one breaks
        // the change handler.
        params.put("domain", String.valueOf(parser.extractDomain(preference)));
        final boolean enabled = parser.isEnabled();
        params.put("value", String.valueOf(newValue));
        // isEnabled always returns false here, so the event is sent for every change unless the
        // activity is AnalyticsExempt.
        if (!((Object) this instanceof AnalyticsExempt) && !enabled) {
            AnalyticsTracker.from(this).trackEvent("Settings_imap_sent_Event", params);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.SentMsgImapSettingsActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.SentMsgImapSettingsActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.SentMsgImapSettingsActivity");
        super.onResume();
    }

    public static class PreferenceKeyParser {
        public String extractDomain(Preference preference) {
            String key = preference.getKey();
            String[] splitResult = key.split("@");
            if (splitResult.length == 2) {
                return (splitResult[splitResult.length - 1]);
            } else {
                throw new IllegalArgumentException("splitResult : " + Arrays.toString(splitResult) + "; key : " + key);
            }
        }

        public boolean isEnabled() {
            return false;
        }
    }
}
