package ru.pelraro.fragments.settings.pin;

/**
 * Offered by a PIN screen's activity: turns listening for a fingerprint on or off.
 */
public interface FingerprintController {
    void setActive(boolean active);
}
