package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device can check fingerprints: it has a sensor and at least one enrolled finger.
 */
public final class FingerprintUtils {

    private FingerprintUtils() {
    }

    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
