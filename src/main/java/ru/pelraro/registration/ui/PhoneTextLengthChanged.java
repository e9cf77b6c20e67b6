package ru.pelraro.registration.ui;

/**
 * Told whether the phone number typed so far is long enough to be sent.
 */
public interface PhoneTextLengthChanged {

    void onPhoneValidationChanged(boolean valid);
}
