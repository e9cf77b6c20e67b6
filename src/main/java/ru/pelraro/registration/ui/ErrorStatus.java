package ru.pelraro.registration.ui;

/**
 * Why the registration server refused a form field. INVALID_END is no refusal of its own: its
 * text is appended to a field key to name the invalid-format message of that field.
 */
public enum ErrorStatus {
    REQUIRED("_required"),
    INVALID("_invalid"),
    INVALID_END("_end"),
    EXISTS("_exists"),
    REACHED_ACCOUNTS("_reached_accounts"),
    DIGISTS("_only_digits"),
    ASUSERNAME("_as_username"),
    ASSECRET("_as_secret"),
    WEAK("_weak"),
    PASSWORD_LIKE_USERNAME("_like_username");

    private final String mErrorMsg;

    ErrorStatus(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
