/*
 * Shows a LoadingDialog whose message, maximum and progress live in fields, so callers may set
 * them at any time. Each setter stores the value and, if the window already exists, passes it on
 * at once. onCreateDialog builds the window from the stored values and falls back to the arguments
 * for message and maximum when nothing was set.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * The progress of a long operation as a dialog fragment. The text and the progress set before the
 * dialog exists are applied when it is created. Backing out of it reports RESULT_CANCELED to the
 * target.
 */
public class LoadingProgressDialog extends ResultReceiverDialog {

    /**
     * Argument keys read back in onCreateDialog; createArguments writes both, and subclasses in
     * this package reuse it.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MAX = "max";

    private CharSequence mMessage;
    private int mMax;
    private int mProgress;

    public static LoadingProgressDialog newInstance(String message) {
        LoadingProgressDialog dialog = new LoadingProgressDialog();
        dialog.setArguments(createArguments(message, 0));
        return dialog;
    }

    static Bundle createArguments(String message, int max) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_MAX, max);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Fields win over arguments: after newInstance("Saving") and setMax(10) before showing,
        // mMax is 10, which is not 0, so the argument max 0 is ignored; a max left at or set to 0
        // falls back to the argument.
        if (mMessage == null && args != null) {
            mMessage = args.getString(ARG_MESSAGE);
        }
        if (mMax == 0 && args != null) {
            mMax = args.getInt(ARG_MAX);
        }
        LoadingDialog dialog = LoadingDialog.create(getActivity(), null, mMessage);
        dialog.setMax(mMax);
        // Progress has no argument, so it starts at 0 unless setProgress ran first.
        dialog.setProgress(mProgress);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    private LoadingDialog getLoadingDialog() {
        return (LoadingDialog) getDialog();
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public boolean isProgressShown() {
        return isShowing();
    }

    public TextView getMessageView() {
        return getLoadingDialog() == null ? null : getLoadingDialog().getMessageView();
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        if (getLoadingDialog() != null) {
            getLoadingDialog().setMessageText(message);
        }
    }

    public void setMax(int max) {
        mMax = max;
        if (getLoadingDialog() != null) {
            getLoadingDialog().setMax(max);
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (getLoadingDialog() != null) {
            getLoadingDialog().setProgress(progress);
        }
    }
}
