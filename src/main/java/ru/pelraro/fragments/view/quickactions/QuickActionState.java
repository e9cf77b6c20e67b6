package ru.pelraro.fragments.view.quickactions;

import android.content.Context;

/**
 * Whether a row's quick actions are open; kept per item by the adapter so it survives rebinding.
 */
public class QuickActionState {

    private boolean mOpened;

    public QuickActionState(Context context) {
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
    }
}
