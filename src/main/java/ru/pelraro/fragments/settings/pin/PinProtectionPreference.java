/*
 * Preference row for PIN protection whose title mentions fingerprint only when the fingerprint
 * permission is granted and the hardware is available. When a PIN is already set, a click first
 * opens PinChangeActivity in validate mode for a result. Otherwise it opens
 * ProtectionSettingsActivity directly.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PinProtectionPreference extends Preference {
    public PinProtectionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PinProtectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinProtectionPreference(Context context) {
        this(context, null);
    }


    @Override
    protected void onBindView(View view) {
        // The title is recomputed on every bind, before the superclass binds the view, so a
        // permission change shows up the next time the row is drawn.
        setTitle(getTitleResId(getContext()));
        super.onBindView(view);
    }

    public static int getTitleResId(Context context) {
        return Permission.USE_FINGERPRINT.isGranted(context) && FingerprintHelper.isAvailable(context) ? R.string.pin_protection_and_finger : R.string.pin_protection;
    }

    @Override
    protected void onClick() {
        // Existing PINs must be validated first; without one, the settings screen opens straight
        // away.
        if (ProtectionSettingsActivity.isPinEnabled(getContext())) {
            openPinChange();
        } else {
            openProtectionSettings();
        }
    }

    private void openProtectionSettings() {
        Intent intent = new Intent(getContext(), ProtectionSettingsActivity.class);
        ((Activity) getContext()).startActivity(intent);
    }

    private void openPinChange() {
        // The context must be an Activity here, since the result is delivered to it under
        // VALIDATE_PIN_BEFORE_ENTER_SETTINGS.
        Intent intent = new Intent((Activity) getContext(), PinChangeActivity.class);
        intent.setAction("action_validate_pin");
        // Passes the title resource that PinChangeActivity reads for its toolbar.
        intent.putExtra("pin_change_extra_key_title", R.string.pin_protection);
        ((Activity) getContext()).startActivityForResult(intent, RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id());
    }
}
