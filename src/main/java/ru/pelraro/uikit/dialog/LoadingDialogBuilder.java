/*
 * Collects a message and passes it to LoadingDialog.create with no title, returning a dialog that
 * is not shown yet; a message never set stays null.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;

/**
 * Builds a {@link LoadingDialog} with a message.
 */
public class LoadingDialogBuilder {

    private final Context mContext;
    private CharSequence mMessage;

    public LoadingDialogBuilder(Context context) {
        mContext = context;
    }

    public LoadingDialogBuilder setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }

    public LoadingDialog create() {
        return LoadingDialog.create(mContext, null, mMessage);
    }
}
