package ru.pelraro.fragments.settings.pin;

import java.io.Serializable;

/**
 * A PIN as typed on the pin pad: the digits, kept as a string so leading zeros stay.
 * Serializable because access events carry it across a restart.
 */
public class PinCode implements Serializable {

    private static final long serialVersionUID = -3050418873424718846L;

    private final String mCode;

    public PinCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return mCode != null ? mCode.equals(((PinCode) o).mCode) : ((PinCode) o).mCode == null;
    }

    @Override
    public int hashCode() {
        return mCode != null ? mCode.hashCode() : 0;
    }
}
