/*
 * Chooses between the fingerprint-enabled and plain variants of the create-PIN and validate-PIN
 * screens, depending on whether fingerprint unlock is switched on in the PIN storage.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;

public class PinFragmentFactory {
    public static BasePinFragment createPinFragment(Context context) {
        if (ProtectionSettingsActivity.isFingerprintEnabled(context)) {
            return new FingerprintPinFragment();
        } else {
            return new CreatePinFragment();
        }
    }

    /**
     * enterCount is passed on so the new fragment continues the count of wrong attempts.
     */
    public static BasePinFragment createValidatePinFragment(Context context, int enterCount) {
        if (ProtectionSettingsActivity.isFingerprintEnabled(context)) {
            return FingerprintValidatePinFragment.createFingerprintInstance(enterCount);
        } else {
            return ValidatePinFragment.createInstance(enterCount);
        }
    }
}
