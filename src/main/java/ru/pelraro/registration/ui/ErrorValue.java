package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * One refused form field of a registration request: the field key as the server names it
 * (e.g. "name.first", "phones[0].phone") and why it was refused.
 */
public class ErrorValue implements Serializable {

    private static final long serialVersionUID = -6043893180787218346L;

    private final ErrorStatus mStatus;
    private final String mKey;

    public ErrorValue(ErrorStatus status, String key) {
        mStatus = status;
        mKey = key;
    }

    public ErrorStatus getStatus() {
        return mStatus;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return mKey + mStatus.getErrorMsg();
    }
}
