package ru.pelraro.fragments.settings.pin;

/**
 * Told how a fingerprint check ended: recognised, not recognised (may try again), or the sensor
 * gave up with an error.
 */
public interface FingerprintCallback {
    void onFingerprintSuccess();

    void onFingerprintFailed();

    void onFingerprintError();
}
