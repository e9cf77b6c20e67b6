package ru.pelraro.fragments.settings.pin;

import android.view.View;

/**
 * The digit buttons of a PIN screen. buttonIds[i] is the button of digit i. Digits are collected
 * until the PIN is {@link #PIN_LENGTH} long; then the listener gets the PIN, the pad starts over
 * and the reset listener is told so the dots can be cleared.
 */
public class PinPad {

    public static final int PIN_LENGTH = 4;

    private final StringBuilder mPin = new StringBuilder();
    private Listener mListener;
    private View.OnClickListener mOnResetListener;

    public PinPad(View root, int[] buttonIds) {
        for (int digit = 0; digit < buttonIds.length; digit++) {
            final char digitChar = Character.forDigit(digit, 10);
            root.findViewById(buttonIds[digit]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigit(digitChar, v);
                }
            });
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setOnResetListener(View.OnClickListener onResetListener) {
        mOnResetListener = onResetListener;
    }

    public String getPin() {
        return mPin.toString();
    }

    public void setPin(String pin) {
        mPin.setLength(0);
        mPin.append(pin);
    }

    public void deleteLast() {
        if (mPin.length() > 0) {
            mPin.deleteCharAt(mPin.length() - 1);
        }
    }

    private void onDigit(char digit, View button) {
        mPin.append(digit);
        if (mPin.length() >= PIN_LENGTH) {
            PinCode pinCode = new PinCode(mPin.toString());
            mPin.setLength(0);
            if (mOnResetListener != null) {
                mOnResetListener.onClick(button);
            }
            if (mListener != null) {
                mListener.onPinEntered(pinCode);
            }
        }
    }

    public interface Listener {
        void onPinEntered(PinCode pin);
    }
}
