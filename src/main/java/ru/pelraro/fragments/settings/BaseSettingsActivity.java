/*
 * Serves two roles: as a PreferenceActivity base it wires summaries, click actions and snackbars
 * for its subclasses' screens, and through its static readers it gives the rest of the app typed
 * access to the same default SharedPreferences. Numeric settings are stored as strings and go
 * through getLong, which parses them and falls back to a default on bad input. Opening any
 * settings screen records that the settings were opened, and each screen listens for preference
 * changes only between onResume and onPause.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.util.Locale;

import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;

/**
 * Base of the settings screens, and the one place the app reads and writes its user settings
 * (all kept in the default SharedPreferences under the keys the preference screens use).
 * A screen gets the shared preference change callbacks while it is resumed.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, SnackbarHost {

    /**
     * These keys must match the keys of the preference XML, or the readers below only ever see
     * their defaults.
     */
    private static final String KEY_ADDRESS_BOOK_SYNC = "addressbook_sync";
    private static final String KEY_PREFETCH_ATTACH = "prefs_key_prefetch_attach";
    private static final String KEY_SHOW_IMAGES = "show_images_settings_pref";
    private static final String KEY_SNIPPETS = "prefs_key_appearance_snippets";
    private static final String KEY_AVATARS = "prefs_key_appearance_avatar";
    private static final String KEY_PUSH = "push";
    private static final String KEY_ADS = "dont_use_this_password_jgeVjtimgjvjxm";
    private static final String KEY_COPY_TO_SELF = "prefs_key_copy_to_self";
    private static final String KEY_OPEN_LINKS_IN_BROWSER = "prefs_key_open_links_in_browser";
    private static final String KEY_SCREEN_ORIENTATION = "prefs_key_screen_orientation";
    private static final String KEY_TOOLBAR_ANIMATION_DURATION = "prefs_key_toolbar_animation_duration";
    private static final String KEY_HIDE_TOOLBAR_ON_SCROLL = "prefs_key_hide_toolbar_on_scroll";
    private static final String KEY_APP_RATED = "prefs_key_app_rated";
    private static final String KEY_SETTINGS_OPENED = "prefs_key_settings_opened";
    private static final String KEY_LAST_USER_DATA_SYNC = "prefs_key_last_user_data_sync_time";
    private static final String KEY_SIGNATURE_PREFIX = "prefs_key_signature_";
    private static final String KEY_DEFAULT_SUBSCRIPTION_PREFIX = "prefs_key_default_subscription_";
    private static final String KEY_SPLASH_DELAY = "prefs_key_splash_delay";
    private static final String KEY_SHRINK_DELAY = "prefs_key_shrink_delay";
    private static final String KEY_UNDO_DELAY = "prefs_key_undo_delay";
    private static final String KEY_UNDO_TIMEOUT = "prefs_key_undo_timeout";
    private static final String KEY_SEND_RETRY_LIMIT = "prefs_key_send_retry_limit";
    private static final String KEY_IMAGE_SCALE = "prefs_key_image_scale";
    private static final String KEY_PREVIEW_CACHE_SECONDS = "prefs_key_preview_cache_seconds";
    private static final String KEY_LOCAL_PUSHES_FETCH_PERIOD = "prefs_key_local_pushes_fetch_period";
    private static final String KEY_BANNER_SETTING = "prefs_key_banner_setting";

    /**
     * Defaults for the toolbar animation, undo delay and undo timeout in ms, and for the send
     * retry count; they apply when nothing is stored or the stored text does not parse.
     */
    private static final int DEFAULT_TOOLBAR_ANIMATION_DURATION = 200;
    private static final long DEFAULT_UNDO_DELAY = 4000;
    private static final long DEFAULT_UNDO_TIMEOUT = 3500;
    private static final int DEFAULT_SEND_RETRY_LIMIT = 3;

    /**
     * When attachments are downloaded in advance; stored in lower case as the list preference's
     * values ("wifi", "always", "never").
     */
    public enum PrefetchAttach {
        /**
         * getPrefetchAttach upper-cases the stored value before valueOf, so "always" maps to
         * ALWAYS; the constant names must stay the upper-case forms of the list values.
         */
        WIFI, ALWAYS, NEVER
    }

    /**
     * How a push arriving in the "do not disturb" hours is delivered.
     */
    public enum PushDisturbMode {
        SILENT, VIBRATE, NONE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each subclass records the visit here in onCreate, and isSettingEnabled later reads it.
        markSettingsOpened(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause before super, so a paused screen
        // gets no callbacks and no registration outlives the screen.
        getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Empty here; subclasses override it to react to a changed key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Stores the defaults of the settings screen's preferences, so the static readers below see
     * the same values the screen shows before the user changed anything.
     */
    protected void initBasePreferences() {
        // With readAgain false the defaults are written only the first time this runs, so values
        // the user has already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
    }

    /**
     * A list preference's summary follows the entry the user picks.
     */
    protected void initBaseChangeListeners() {
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue(String.valueOf(newValue));
                list.setSummary(index >= 0 ? list.getEntries()[index] : null);
                // Returning true lets the preference store the new value.
                return true;
            }
        };
        for (String key : new String[]{KEY_PREFETCH_ATTACH, KEY_SHOW_IMAGES}) {
            Preference preference = findPreference(key);
            // Keys missing from the screen, or not holding a list preference, are skipped.
            if (preference instanceof ListPreference) {
                preference.setOnPreferenceChangeListener(listener);
            }
        }
    }

    /**
     * The folder and filter entries open the account chooser for the matching action.
     */
    protected void initBaseClickListeners() {
        setChooseAccountAction("folders", "EDIT_FOLDERS_LIST");
        setChooseAccountAction("filters", "FILTERS");
    }

    private void setChooseAccountAction(String key, final String action) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The chooser is started by class name, with the action under the extra key
                    // taken from the string resources.
                    Intent intent = new Intent()
                            .setClassName(BaseSettingsActivity.this, "ru.pelraro.mailapp.ChooseAccountActivity")
                            .putExtra(getString(R.string.extra_action), action);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    protected void setupGeneralCategory() {
        showListEntries("general");
    }

    protected void setupDecorCategory() {
        showListEntries("decor");
    }

    protected void setupNotificationsCategory() {
        Preference push = findPreference(KEY_PUSH);
        if (push != null) {
            // isMuteAll is the negation of the stored switch, so negating it again gives whether
            // pushes are on.
            push.setSummary(getPushSummary(!isMuteAll(this), this));
        }
    }

    protected void setupAccountsCategory() {
        showListEntries("accounts");
    }

    /**
     * Each list preference of the category shows its selected entry as its summary.
     */
    private void showListEntries(String categoryKey) {
        PreferenceGroup category = (PreferenceGroup) findPreference(categoryKey);
        // A screen without this category is left unchanged.
        if (category == null) {
            return;
        }
        // Only the category's direct children are visited; list preferences inside nested groups
        // keep their summaries.
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            Preference preference = category.getPreference(i);
            if (preference instanceof ListPreference) {
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }

    /**
     * The summary of the notifications entry: on or off.
     */
    protected String getPushSummary(boolean isChecked, Context context) {
        return context.getString(isChecked ? R.string.settings_push_on : R.string.settings_push_off);
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        // The snackbar is shown over the activity's content view, and the message always counts as
        // shown.
        SnackbarDispatcher.from(findViewById(android.R.id.content)).showSnackbar(message);
        return true;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Parses a string-stored number; text that is not a whole number, such as "abc" or "1.5",
     * yields the default, and a missing key parses the default's own string form.
     */
    private static long getLong(Context context, String key, long defaultValue) {
        try {
            return Long.parseLong(getSharedPreferences(context).getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static SharedPreferences getSettings(Context context) {
        return getSharedPreferences(context);
    }

    public static PrefetchAttach getPrefetchAttach(Context context) {
        // With nothing stored the value is "WIFI", which maps straight back to WIFI.
        String value = getSharedPreferences(context).getString(KEY_PREFETCH_ATTACH, PrefetchAttach.WIFI.name());
        try {
            // Locale.ROOT keeps upper-casing independent of the device language; under a Turkish
            // locale "wifi" would get dotted capitals that match no constant.
            return PrefetchAttach.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Any value with no matching constant falls back to WIFI.
            return PrefetchAttach.WIFI;
        }
    }

    public static boolean isContactsSyncEnabled(Context context) {
        // With nothing stored, the default comes from a boolean resource rather than from this
        // class.
        return getSharedPreferences(context).getBoolean(KEY_ADDRESS_BOOK_SYNC,
                context.getResources().getBoolean(R.bool.prefs_addressbook_sync));
    }

    public static boolean isSnippetsEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SNIPPETS, true);
    }

    /**
     * showSnippets and isSnippetsShown read the same stored flag as isSnippetsEnabled, defaulting
     * to true.
     */
    public static boolean showSnippets(Context context) {
        return isSnippetsEnabled(context);
    }

    public static boolean isSnippetsShown(Context context) {
        return isSnippetsEnabled(context);
    }

    public static boolean isAvatarsEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_AVATARS, true);
    }

    /**
     * showAvatars and isAvatarsShown read the same stored flag as isAvatarsEnabled, defaulting to
     * true.
     */
    public static boolean showAvatars(Context context) {
        return isAvatarsEnabled(context);
    }

    public static boolean isAvatarsShown(Context context) {
        return isAvatarsEnabled(context);
    }

    /**
     * Threads are shown while the current account's threads setting is on (the one the threads
     * screen and the server's threads helper keep) and the account has them (an IMAP mailbox has
     * none: its list is of messages).
     */
    public static boolean isThreadsEnabled(Context context) {
        // false whenever the current mailbox context has no profile; only then is the threads
        // setting consulted.
        return ru.pelraro.mailbox.content.impl.CommonDataManager.from(context).getMailboxContext().getProfile() != null
                && ThreadPreferenceActivity.isCurrentThreadsEnabled(context);
    }

    public static boolean isThreadViewEnabled(Context context) {
        return isThreadsEnabled(context);
    }

    /**
     * All pushes are muted when the notifications switch is off.
     */
    public static boolean isMuteAll(Context context) {
        // The switch stores whether pushes are on, so muted is its negation; with nothing stored
        // the resource default decides.
        return !getSharedPreferences(context).getBoolean(KEY_PUSH,
                context.getResources().getBoolean(R.bool.push_preference_default));
    }

    public static boolean isAdsEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_ADS, true);
    }

    public static boolean isAdEnabled(Context context) {
        // isAdEnabled and isAdvertisingEnabled give the same value as isAdsEnabled.
        return isAdsEnabled(context);
    }

    public static boolean isAdvertisingEnabled(Context context) {
        return isAdsEnabled(context);
    }

    public static boolean isBannerSettingOn(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_BANNER_SETTING, false);
    }

    public static boolean isCopyToSelfEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_COPY_TO_SELF, false);
    }

    public static boolean shouldOpenLinksInBrowser(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_OPEN_LINKS_IN_BROWSER, false);
    }

    public static int getScreenOrientation(Context context) {
        // Defaults to SCREEN_ORIENTATION_UNSPECIFIED (-1), which leaves the orientation to the
        // system.
        return (int) getLong(context, KEY_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The toolbars' show/hide animation duration in ms.
     */
    public static int getToolbarAnimationMode(Context context) {
        // Stored as a string; with nothing stored or unparsable text, 200 ms.
        return (int) getLong(context, KEY_TOOLBAR_ANIMATION_DURATION, DEFAULT_TOOLBAR_ANIMATION_DURATION);
    }

    public static int getHeaderAnimationMode(Context context) {
        return getToolbarAnimationMode(context);
    }

    /**
     * Returns the same duration in ms as getToolbarAnimationMode, not a flag.
     */
    public static int isToolbarAnimationEnabled(Context context) {
        return getToolbarAnimationMode(context);
    }

    /**
     * The animation duration of a toolbar that hides on scroll; 0 (no animation) when hiding
     * on scroll is turned off.
     */
    public static int isHideToolbarOnScrollEnabled(Context context) {
        // With the switch on (its default) and no duration stored this gives 200; with the switch
        // off, 0.
        return getSharedPreferences(context).getBoolean(KEY_HIDE_TOOLBAR_ON_SCROLL, true)
                ? getToolbarAnimationMode(context) : 0;
    }

    public static boolean isAppRated(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_APP_RATED, false);
    }

    public static void markAppRated(Context context) {
        // apply writes to disk in the background, while a read right after already sees the new
        // value.
        getSharedPreferences(context).edit().putBoolean(KEY_APP_RATED, true).apply();
    }

    /**
     * Whether the user has opened the settings yet.
     */
    public static boolean isSettingEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SETTINGS_OPENED, false);
    }

    private static void markSettingsOpened(Context context) {
        getSharedPreferences(context).edit().putBoolean(KEY_SETTINGS_OPENED, true).apply();
    }

    public static long getLastUserDataSyncTime(Context context) {
        // Stored with putLong, so it is read with SharedPreferences.getLong rather than the
        // string-parsing helper; 0 means no sync time is recorded.
        return getSharedPreferences(context).getLong(KEY_LAST_USER_DATA_SYNC, 0);
    }

    public static void setLastUserDataSyncTime(Context context, long time) {
        getSharedPreferences(context).edit().putLong(KEY_LAST_USER_DATA_SYNC, time).apply();
    }

    /**
     * @return the account's signature, or null when none is stored for it
     */
    public static String getSignature(Context context, String login) {
        // The key is the prefix plus the login, for example "prefs_key_signature_user" for the
        // login "user", so each account has its own entry.
        return getSharedPreferences(context).getString(KEY_SIGNATURE_PREFIX + login, null);
    }

    public static String getDefaultSignature(Context context) {
        return context.getString(R.string.default_signature);
    }

    public static void removeDefaultSubscription(Context context, String login) {
        // Removes only this login's entry under the prefix; other accounts keep theirs.
        getSharedPreferences(context).edit().remove(KEY_DEFAULT_SUBSCRIPTION_PREFIX + login).apply();
    }

    public static long getSplashDelay(Context context) {
        // The splash and shrink delays are both 0 when unset or unparsable.
        return getLong(context, KEY_SPLASH_DELAY, 0);
    }

    public static long getShrinkDelay(Context context) {
        return getLong(context, KEY_SHRINK_DELAY, 0);
    }

    /**
     * How long an undoable change waits before it is sent to the server, in ms.
     */
    public static long getUndoDelay(Context context) {
        // 4000 ms when unset or unparsable.
        return getLong(context, KEY_UNDO_DELAY, DEFAULT_UNDO_DELAY);
    }

    /**
     * How long the undo snackbar stays, in ms.
     */
    public static long getUndoTimeout(Context context) {
        // 3500 ms when unset or unparsable.
        return getLong(context, KEY_UNDO_TIMEOUT, DEFAULT_UNDO_TIMEOUT);
    }

    public static int getSendRetryLimit(Context context) {
        // 3 retries when unset or unparsable; the parsed long is narrowed to int.
        return (int) getLong(context, KEY_SEND_RETRY_LIMIT, DEFAULT_SEND_RETRY_LIMIT);
    }

    public static float getImageScale(Context context) {
        try {
            // Also stored as a string: nothing stored gives "1", and text that is not a number
            // also gives a scale of 1.
            return Float.parseFloat(getSharedPreferences(context).getString(KEY_IMAGE_SCALE, "1"));
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /**
     * The lifetime of a loaded preview in s; 0 leaves it to the server's headers.
     */
    public static int getPreviewCacheSeconds(Context context) {
        // The parsed long is narrowed to int; 0 when unset or unparsable.
        return (int) getLong(context, KEY_PREVIEW_CACHE_SECONDS, 0);
    }

    /**
     * The local pushes' fetch period in s; 0 leaves it to the configuration.
     */
    public static int getLocalPushesFetchPeriodSeconds(Context context) {
        // Same parsing as the preview lifetime, with 0 when unset or unparsable.
        return (int) getLong(context, KEY_LOCAL_PUSHES_FETCH_PERIOD, 0);
    }
}
