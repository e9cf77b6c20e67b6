/*
 * Settings screen for app protection, built from a preference XML: turning the PIN on or off,
 * changing it, choosing the lock timeout, allowing screenshots and enabling fingerprint unlock.
 * Preference listeners write choices into the PinStorage from CommonDataManager and into other
 * settings helpers. Setting a PIN is handed to PinChangeActivity, and its result comes back in
 * onActivityResult before the PIN checkbox is ticked. The fingerprint option stays on screen only
 * when the permission is granted and fingerprint hardware is available; on API 23 and above the
 * permission is requested at runtime. Static helpers let other classes read the PIN, screenshot
 * and fingerprint flags.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.PinValidationService;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ListPreference;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.utils.BuildInfo;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "ProtectionSettingsActivity")
public class ProtectionSettingsActivity extends BaseSettingsActivity {

    private static final Log log = Log.getLog(ProtectionSettingsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the start time for Firebase Performance's app start trace before the base
        // onCreate runs; onStart and onResume do the same.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity");
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before any of the findPreference calls below.
        addPreferencesFromResource(R.xml.protection_preference);
        setTitle(PinProtectionPreference.getTitleResId(this));
        updateLockTimeoutPreference();
        // Listeners are attached before updateFingerprintPreference can remove the fingerprint
        // preference, because the setup looks that preference up without a null check.
        setupPreferenceListeners();
        setPinEnabledChecked(isPinEnabled(this));

        // There are three cases. An existing grant keeps the option. Below API 23, where
        // permissions cannot be requested at runtime, a missing grant removes it. Otherwise a
        // runtime request is made and the answer arrives in onRequestPermissionsResult.
        if (Permission.USE_FINGERPRINT.isGranted(this)) {
            updateFingerprintPreference(true);
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                updateFingerprintPreference(false);
            } else {
                Permission.USE_FINGERPRINT.request(this, RequestCode.GET_FINGERPRINT_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, from an interrupted request, leaves the preference
        // unchanged.
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION.id() && grantResults.length > 0) {
            // получили ответ на запрос разрешения на fingerprint
            int result = grantResults[0];
            boolean permissionAllowed = (result == PackageManager.PERMISSION_GRANTED);
            updateFingerprintPreference(permissionAllowed);
        }
    }

    /**
     * When the permission is allowed and the hardware is available, the checkbox shows the stored
     * flag. Otherwise the preference is removed from the screen, and findPreference stops
     * returning it.
     */
    private void updateFingerprintPreference(boolean permissionAllowed) {
        CheckBoxPreference fingerPreference = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        if (permissionAllowed && FingerprintUtils.isFingerprintAvailable(this)) {
            fingerPreference.setChecked(isFingerprintEnabled(getApplicationContext()));
        } else {
            getPreferenceScreen().removePreference(fingerPreference);
        }
    }

    private PinStorage getStorage() {
        return CommonDataManager.from(this).getPinStorage();
    }

    private void setupPreferenceListeners() {
        final CheckBoxPreference screenshotsPreference = (CheckBoxPreference) findPreference("allow_screenshots");
        screenshotsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A ticked box means screenshots are allowed, so the blocked flag is its inverse.
                boolean isChecked = (Boolean) newValue;
                BuildInfo.setScreenshotsBlocked(ProtectionSettingsActivity.this, !isChecked);
                return true;
            }
        });
        Preference pinPreference = findPreference("app_protection_pin_enable");
        pinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Enabling returns false, so the box stays unticked until PinChangeActivity
                // returns RESULT_OK. Disabling returns true, so the box unticks at once.
                boolean isChecked = (Boolean) newValue;
                if (isChecked) {
                    startSetPin();
                } else {
                    disablePin();
                    // Turning the PIN off also resets the screenshots checkbox to ticked.
                    screenshotsPreference.setChecked(true);
                }
                return !isChecked;
            }
        });
        Preference changePin = findPreference("app_protection_pin_change");
        changePin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startChangePin();
                return true;
            }
        });

        Preference lockTimeoutPreference = findPreference("app_protection_pin_lock_timeout");
        lockTimeoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is a PinExpiredTimeout name. It is saved and shown as the summary, and
                // then the validation service is locked.
                String timeoutKey = (String) newValue;
                savePinTimeout(timeoutKey);
                preference.setSummary(getTimeoutSummary(timeoutKey));
                refreshPinValidation();
                return true;
            }
        });

        final CheckBoxPreference fingerPreference = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        fingerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean isChecked = (Boolean) newValue;
                // Written straight to PinStorage, which isFingerprintEnabled and
                // PinFragmentFactory read.
                getStorage().setFingerprintEnabled(isChecked);
                return true;
            }
        });
    }

    /**
     * Launches PinChangeActivity for a result under SET_PIN, the only request code that
     * onActivityResult handles.
     */
    private void startSetPin() {
        Intent intent = new Intent(this, PinChangeActivity.class);
        intent.setAction("action_set_pin");
        intent.putExtra("pin_change_extra_key_title", R.string.set_pin);
        startActivityForResult(intent, RequestCode.SET_PIN.id());
    }

    /**
     * Clears the stored PIN, unticks fingerprint, refreshes the timeout display and switches
     * notifications back to showing content. The null check covers a fingerprint preference that
     * has already been removed.
     */
    private void disablePin() {
        getStorage().clearPin();
        final CheckBoxPreference fingerPreference = (CheckBoxPreference) findPreference("app_protection_fingerprint_enable");
        if (fingerPreference != null) {
            fingerPreference.setChecked(false);
        }
        updateLockTimeoutPreference();
        applyNotificationPrivacy(true);
    }

    /**
     * Uses the same action as setting a PIN and differs only in title and request code; CHANGE_PIN
     * results are not acted on here.
     */
    private void startChangePin() {
        Intent intent = new Intent(this, PinChangeActivity.class);
        intent.setAction("action_set_pin");
        intent.putExtra("pin_change_extra_key_title", R.string.change_pin);
        startActivityForResult(intent, RequestCode.CHANGE_PIN.id());
    }

    /**
     * Reads through the application context's data manager, so any context can be passed; the two
     * debug logs record which application and storage were used.
     */
    public static boolean isPinEnabled(Context context) {
        Context appContext = context.getApplicationContext();
        log.d("isPinEnabled, application =" + appContext);
        PinStorage pinStorage = CommonDataManager.from(appContext).getPinStorage();
        log.d("isPinEnabled, storage =" + pinStorage);
        return pinStorage.isEnabled();
    }

    /**
     * Returns true when the key has never been written.
     */
    public static boolean isScreenshotsAllowed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("allow_screenshots", true);
    }

    public static boolean isFingerprintEnabled(Context context) {
        Context appContext = context.getApplicationContext();
        return CommonDataManager.from(appContext).getPinStorage().isFingerprintEnabled();
    }

    /**
     * Shows the stored timeout: the enum name becomes the list value, and its summary text becomes
     * the preference summary.
     */
    private void updateLockTimeoutPreference() {
        PinValidationService.PinExpiredTimeout currentTimeout = PinValidationService.getPinExpiredTimeout(this);

        ListPreference lockTimeoutPreference = (ListPreference) findPreference("app_protection_pin_lock_timeout");
        lockTimeoutPreference.setValue(currentTimeout.name());
        lockTimeoutPreference.setSummary(getTimeoutSummary(lockTimeoutPreference.getValue()));
    }

    private String getTimeoutSummary(String timeoutKey) {
        // valueOf throws IllegalArgumentException for a key that is not a PinExpiredTimeout name.
        return PinValidationService.PinExpiredTimeout.valueOf(timeoutKey).getSummary(this);
    }

    /**
     * Called after the timeout changes and after a new PIN is set.
     */
    private void refreshPinValidation() {
        Locator.from(this).locate(PinValidationService.class).lock();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the checkbox is ticked (the change listener returned false earlier),
        // validation is locked and notifications are switched to hide content.
        if (RequestCode.from(requestCode) == RequestCode.SET_PIN) {
            if (resultCode == Activity.RESULT_OK) {
                setPinEnabledChecked(true);
                refreshPinValidation();
                applyNotificationPrivacy(false);
            }
        }
    }

    /**
     * showContent is true when the PIN is turned off and false when one is set. Below API 21 the
     * sender and subject privacy flags are set to the opposite value. On every version the
     * notification is refreshed and a snackbar names the new mode.
     */
    private void applyNotificationPrivacy(boolean showContent) {
        if (Build.VERSION.SDK_INT < 21) {
            PushSettingsActivity.setPrivacySenderEnabled(this, !showContent);
            PushSettingsActivity.setPrivacySubjectEnabled(this, !showContent);
        }
        NotificationHandler.from(this).refreshNotification();
        showNotificationSnackbar(getString(showContent ? R.string.notification_privacy_set_to_public : R.string.notification_privacy_set_to_secret));
    }

    private void showNotificationSnackbar(String message) {
        // The snackbar action opens the push settings screen with a push key, a title and a
        // default-value extra.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProtectionSettingsActivity.this, PushSettingsActivity.class);
                intent.putExtra("extra_key", "push");
                intent.putExtra("extra_title", getString(R.string.mapp_set_notif));
                intent.putExtra("extra_default_value", getResources().getBoolean(R.bool.push_preference_default));
                startActivity(intent);
            }
        };
        SnackbarMessage snackbarMessage = new SnackbarMessage()
                .setMessage(message)
                .setAction(getString(R.string.settings_label), listener)
                .setDuration(1500);
        showSnackbar(snackbarMessage);
    }

    private void setPinEnabledChecked(boolean checked) {
        ((CheckBoxPreference) findPreference("app_protection_pin_enable")).setChecked(checked);
    }

    /**
     * Stores the timeout enum name in PinStorage.
     */
    private void savePinTimeout(String timeoutKey) {
        getStorage().setLockTimeout(timeoutKey);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity");
        super.onStart();
    }
}
