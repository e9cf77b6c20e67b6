package ru.pelraro.fragments.settings.pin;

/**
 * Told when a PIN fragment hands over to the next one (e.g. after a wrong PIN).
 */
public interface PinFragmentListener {
    void onFragmentAttached(BasePinFragment fragment);
}
