package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.TimerScheduler;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.util.push.NotificationSound;
import ru.pelraro.util.push.NotificationSound.Sound;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.NetworkUtils;

/**
 * Notification settings screen: master push switch, badge counter, sound picker with preview
 * playback, privacy toggles and the filter screen entry. One MediaPlayer is shared by all previews
 * and is released in onDestroy.
 */
public class PushSettingsActivity extends PushBaseSettingsActivity implements Preference.OnPreferenceChangeListener {

    private static final Log log = Log.getLog(PushSettingsActivity.class);

    private final SoundPreferenceListener soundListener = new SoundPreferenceListener();

    private MediaPlayer mediaPlayer;

    private TimerScheduler.CancelHandle soundRequest;
    private TimerScheduler scheduler;
    private FilterAccessor filterAccessor;

    @Override
    @Analytics
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.PushSettingsActivity");
        super.onStart();
        final Map<String, String> params = new LinkedHashMap<>();
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackEvent("Settings_Notifications_View", params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.PushSettingsActivity");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_preference);
        PreferenceScreen root = (PreferenceScreen) findPreference("push");
        // The badge checkbox stays only when the remote configuration enables it and the launcher
        // supports badges; otherwise it is removed, so later lookups of that key return null.
        if (isBadgeCountAvailable()) {
            setupBadgeCountListener();
        } else {
            removeBadgeCountPreference(root);
        }
        // Filters are read synchronously here, so filterAccessor is set before
        // setupAnalyticsClickListeners and the first resume run.
        onFiltersLoaded(CommonDataManager.from(this).getPushFilterEditor().getAccessor());

        setupSwitchPreference();
        setupSoundPreference();
        setupSystemSettingsClick();
        setupAnalyticsClickListeners();
        // The player must exist before any sound preference change or onDestroy, because stopSound
        // dereferences it without a null check.
        initMediaPlayer();
        scheduler = Locator.from(this).locate(TimerScheduler.class);
    }

    @Override
    protected PushFilterChangedObserver createFilterObserver() {
        return PushFilterChangedObserver.createGroupFiltersChangeObserver(getPushController());
    }

    @Override
    public void onFiltersLoaded(FilterAccessor settings) {
        filterAccessor = settings;
        updateFiltrationScreen();

    }

    @Override
    public void onFiltersLoadingFailed() {
        getErrorPresenter()
                .message(R.string.error_loading_push_filters)
                .show();
    }

    public void removeBadgeCountPreference(PreferenceScreen root) {
        Preference preference = findPreference("enable_counter_on_app_icon");
        // Callers must pass the root that holds the badge checkbox, since the preference is
        // removed from that screen only.
        root.removePreference(preference);

    }

    private void setupBadgeCountListener() {
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("enable_counter_on_app_icon");
        preference.setOnPreferenceChangeListener(this);
    }

    private void setupSystemSettingsClick() {
        setClickListener("push_system_setting", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Below Android O nothing is opened; returning false lets default click handling
                // proceed either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }

                return false;
            }
        });
    }


    private boolean isBadgeCountAvailable() {
        return Locator.from(this).locate(ConfigurationProvider2.class).getConfiguration().isCounterBadgeEnabled()
                && isBadgeSupported(this);
    }

    /**
     * Any ShortcutBadgeException is treated as "not supported".
     */
    public static boolean isBadgeSupported(Context context) {
        try {
            return ShortcutBadger.a(context);
        } catch (ShortcutBadgeException ignored) {

        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopSound also cancels a pending auto-stop, so the scheduled task cannot reach the
        // player after it is released.
        stopSound();
        mediaPlayer.release();
    }

    protected void setupSoundPreference() {
        Preference pushSoundPreference = findPreference("push_sound");
        if (pushSoundPreference != null) {
            pushSoundPreference.setOnPreferenceChangeListener(soundListener);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.PushSettingsActivity");
        super.onResume();
        refreshSettings();
        // The push subscreen is enabled from the current switch state on every resume, so
        // returning from system settings is reflected.
        boolean isNotificationsOn = isSwitchOn();
        setPushEnabled(isNotificationsOn);
    }

    private void refreshSettings() {
        updateDontDisturbSummary();
        if (shouldUpdatePushPreference()) {
            updatePushPreference(findPreference("push"));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "push_dont_disturb":
            case "push_border_from":
            case "push_border_to":
                updateDontDisturbSummary();
                break;
            case "push_privacy_subject":
            case "push_privacy_sender":
                NotificationHandler.from(this).refreshNotification();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Without network or push registration the switch is flipped back to its previous state
        // and the base handler is never called, so nothing is persisted.
        if (!NetworkUtils.hasNetwork(getApplicationContext())) {
            getSwitch().setChecked(!isChecked);
            showNoNetworkError(this);
        } else if (!isPushRegistered()) {
            getSwitch().setChecked(!isChecked);
            showPushNotRegisteredError(getApplicationContext());
        } else {
            findPreference("push").setEnabled(isChecked);
            // The badge shows the unread count only when both notifications and the badge checkbox
            // are on; turning notifications off clears it to 0.
            if (isBadgeCountAvailable()) {
                final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("enable_counter_on_app_icon");
                final boolean isCountChecked = checkBoxPreference.isChecked();
                updateBadgeCount(isChecked && isCountChecked);
            }
            super.onCheckedChanged(compoundButton, isChecked);
            onNotificationsStateChanged(isChecked);
        }
    }

    private void updateFiltrationScreen() {
        Preference filterScreen = getPreferenceScreen().findPreference("push_filtration_screen");
        filterScreen.setSummary(getFilterSummary(filterAccessor.isEnabled(), this));
        Intent intent = new Intent(this, PushFilterSettingsActivity.class);
        // The whole accessor goes into the intent as an extra, so the filter screen works on the
        // snapshot taken at the last load.
        intent.putExtra("filters", filterAccessor);
        filterScreen.setIntent(intent);
    }

    private void updateDontDisturbSummary() {
        Preference doNotDisturb = findPreference("push_dont_disturb");
        if (doNotDisturb != null) {
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            doNotDisturb.setSummary(getDontDisturbSummary(sharedPreferences, this));
        }

        PreferenceScreen push = (PreferenceScreen) findPreference("push");
        // Summaries of nested preferences are not redrawn on their own; notifying the root adapter
        // refreshes the "push" subscreen list.
        BaseAdapter adapter = (BaseAdapter) push.getRootAdapter();
        adapter.notifyDataSetChanged();
    }

    private void setPushEnabled(boolean isOn) {
        findPreference("push").setEnabled(isOn);
    }

    public void chooseSoundFile() {
        // From Android M on, storage permission is checked at runtime; if denied, the browser
        // opens from onRequestPermissionsResult after a grant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<Permission> permissions = new ArrayList<>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            try {
                new PermissionAccess(this, permissions).checkAccess();
                openSoundFileBrowser();
            } catch (PermissionAccess.PermissionException ignored) {
                requestPermissions(Permission.permissionsToNames(this, permissions), RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
            }
        } else {
            openSoundFileBrowser();
        }
    }

    private void openSoundFileBrowser() {
        Intent intent = new Intent(this, MailFileBrowserActivity.class);
        intent.putExtra("extra_only_folder", false);
        // The filter must be Serializable to travel as an intent extra; it shows folders and audio
        // files only.
        intent.putExtra("extra_file_filter", new SoundFileFilter());
        // Only one file can be picked; onActivityResult reads just the first entry.
        intent.putExtra("EXT_SELECTION_COUNT", 1);
        startActivityForResult(intent, RequestCode.GET_SOUND_FILE.id());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("enable_counter_on_app_icon")) {
            boolean isShow = (Boolean) newValue;
            updateBadgeCount(isShow);
        }
        return true;
    }

    @Analytics
    public void updateBadgeCount(boolean value) {
        final CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        try {
            // A false value sets the badge count to 0 rather than removing the badge.
            ShortcutBadger.a(this, value ? commonDataManager.getAccountsUnreadCount() : 0);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Enable", String.valueOf(value));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackEvent("Settings_UnreadCounter_State", params);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single-permission storage request is handled; on grant the browser opens as if
        // the check had passed.
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            int result = grantResults[0];
            if (result == PackageManager.PERMISSION_GRANTED) {
                openSoundFileBrowser();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == RequestCode.GET_SOUND_FILE.id()) {
            final ArrayList<String> fileList = data.getStringArrayListExtra("EXT_FILE_SET");
            if (!fileList.isEmpty()) {
                final String path = fileList.get(0);
                final File file = new File(path);
                final NotificationSound sound = new NotificationSound();
                // Checks run in order (exists, size, playable), and only the first failure is
                // shown. The size message is formatted with 1 as its argument.
                if (!sound.verifySoundFile(file)) {
                    getErrorPresenter()
                            .message(R.string.push_sound_file_not_found)
                            .show();
                } else if (!sound.verifySoundSize(file)) {
                    final String modifiedFormat = String.format(getString(R.string.push_sound_unsupported_size), 1);
                    getErrorPresenter()
                            .message(modifiedFormat)
                            .show();
                } else if (!sound.verifyCanBePlayed(this, file)) {
                    getErrorPresenter()
                            .message(R.string.push_sound_file_not_found)
                            .show();
                } else if (sound.setSoundFile(this, file)) {
                    NotificationSoundPreference soundPref = (NotificationSoundPreference) findPreference("push_sound");
                    final String value = Sound.FILE.toString();
                    soundPref.setValue(value);
                    soundListener.onPreferenceChange(soundPref, value);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ErrorNotifier.ReporterBuilder getErrorPresenter() {
        return SnackbarFactory.from(getApplicationContext()).errorReporter().setHost(this);
    }

    public static boolean isPrivacySubjectEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_privacy_subject", false);
    }

    public static boolean isPrivacySenderEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_privacy_sender", false);
    }

    public static void setPrivacySenderEnabled(Context context, boolean enabled){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_sender", enabled).apply();
    }

    public static void setPrivacySubjectEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_subject", enabled).apply();
    }

    /**
     * The stored string must match a PushDisturbMode constant, or valueOf throws; SILENT is used
     * when nothing is stored.
     */
    public static BaseSettingsActivity.PushDisturbMode getPushDisturbMode(Context context) {
        return BaseSettingsActivity.PushDisturbMode.valueOf(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("prefs_key_push_disturb_mode", BaseSettingsActivity.PushDisturbMode.SILENT.toString()));
    }

    private static class SoundFileFilter implements FileFilter, Serializable {

        private static final long serialVersionUID = -2541780129283031281L;

        @Override
        public boolean accept(File file) {
            String fileName = FileUtils.getExtension(file.getName());
            boolean accept = file.isDirectory() || ru.pelraro.filemanager.mediacursor.MediaTypes.isAudio(fileName);
            return accept;
        }
    }

    private class SoundPreferenceListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returns false so the framework never saves newValue itself; the value actually
            // stored is set explicitly below, possibly replaced by the default sound.
            Sound selectedSound = Sound.valueOf((String) newValue);
            if (selectedSound == Sound.FILE) {
                NotificationSound defaultSoundHelper = new NotificationSound();
                if (!loadSoundSource(selectedSound)) {
                    getErrorPresenter()
                            .message(R.string.push_sound_file_not_found)
                            .show();
                    selectedSound = defaultSoundHelper.getDefaultSound(PushSettingsActivity.this);
                    playPreviewSound(selectedSound);
                }
            } else if (selectedSound != Sound.EMPTY) {
                playPreviewSound(selectedSound);
            } else {
                stopSound();
            }
            NotificationSoundPreference soundPreference = (NotificationSoundPreference) findPreference("push_sound");
            soundPreference.setValue(selectedSound.toString());
            return false;
        }

        private void playPreviewSound(Sound sound) {
            try {
                stopSound();
                // Built-in sounds are raw resources played through a file-descriptor range, since
                // one resource file may hold several.
                final AssetFileDescriptor afd = getResources().openRawResourceFd(sound.getRawId());
                if (afd != null) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    playSound();
                }
            } catch (IOException e) {
                log.e("pushSoundPreference changed", e);
            }
        }

        private boolean loadSoundSource(Sound selectedSound) {
            NotificationSound defaultSoundHelper = new NotificationSound();
            stopSound();
            try {
                mediaPlayer.setDataSource(getApplicationContext(), defaultSoundHelper.getSoundUri(PushSettingsActivity.this, selectedSound));
                playSound();
                // A custom file may be long, so its preview is stopped automatically after 10
                // seconds (10000 ms).
                soundRequest = scheduler.schedule(10000L, new Runnable() {
                    @Override
                    public void run() {
                        stopSound();
                    }
                });
                return true;
            } catch (IOException e) {
                log.d("Cannot set media player data source", e);
                return false;
            }
        }
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // The preview uses the ring stream, so it plays at ringer volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
    }

    /**
     * reset returns the player to idle so a new data source can be set; setDataSource would fail
     * on a player that still has one.
     */
    private void stopSound() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (soundRequest != null) {
            soundRequest.cancel();
        }
        mediaPlayer.reset();
    }

    private void playSound() throws IOException {
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    private void setupAnalyticsClickListeners() {
        setClickListener("push_sound", new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("Sound"));
                if (!((Object) PushSettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(PushSettingsActivity.this).trackEvent("Notifications_Action", params);
                }
                return false;
            }
        });
        setClickListener("push_vibration", new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("Vibration"));
                if (!((Object) PushSettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(PushSettingsActivity.this).trackEvent("Notifications_Action", params);
                }
                return false;
            }
        });
        findPreference("push_filtration_screen").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("Filter"));
                if (!((Object) PushSettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(PushSettingsActivity.this).trackEvent("Notifications_Action", params);
                }
                return false;
            }
        });
        setClickListener("push_privacy_sender", new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("PrivacySender"));
                if (!((Object) PushSettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(PushSettingsActivity.this).trackEvent("Notifications_Action", params);
                }
                return false;
            }
        });
        setClickListener("push_privacy_subject", new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("PrivacySubject"));
                if (!((Object) PushSettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(PushSettingsActivity.this).trackEvent("Notifications_Action", params);
                }
                return false;
            }
        });
        setClickListener("enable_counter_on_app_icon", new Preference.OnPreferenceClickListener() {
            @Analytics
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Map<String, String> params = new LinkedHashMap<>();
                params.put("Action", String.valueOf("BadgeCount"));
                if (!((Object) PushSettingsActivity.this instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(PushSettingsActivity.this).trackEvent("Notifications_Action", params);
                }
                return false;
            }
        });
    }

    /**
     * Keys absent from the screen, such as the removed badge checkbox, are skipped silently.
     */
    private void setClickListener(String preferenceKey, Preference.OnPreferenceClickListener listener) {
        Preference preference = findPreference(preferenceKey);
        if (preference != null) {
            preference.setOnPreferenceClickListener(listener);
        }
    }

}
