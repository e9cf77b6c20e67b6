/*
 * Builds a two-button alert whose texts come either from string resource ids or, through create,
 * from ready strings. Both buttons and cancelling map to confirm or cancel of the base receiver.
 * onPositive and onNegative are protected so subclasses can add steps after the result is sent.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.DialogBuilderFactory;

/**
 * A yes/no question: the positive button sends RESULT_OK, the negative one (or cancelling)
 * RESULT_CANCELED to the target fragment or the receiving activity.
 */
public class ConfirmationDialog extends ResultReceiverDialog {

    /**
     * Uses OK and Cancel as the button labels.
     */
    public static ConfirmationDialog newInstance(@StringRes int titleId, @StringRes int messageId) {
        return newInstance(titleId, messageId, R.string.ok, R.string.cancel);
    }

    public static ConfirmationDialog newInstance(@StringRes int titleId, @StringRes int messageId,
                                                 @StringRes int positiveId, @StringRes int negativeId) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putInt("message_id", messageId);
        args.putInt("positive_id", positiveId);
        args.putInt("negative_id", negativeId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stores the strings under "title" and "message"; getText prefers those, so only the button
     * ids are needed as resources.
     */
    public static ConfirmationDialog create(String title, String message) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("positive_id", R.string.ok);
        args.putInt("negative_id", R.string.cancel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new DialogBuilderFactory.AlertBuilder(getActivity())
                .setTitle(getText(args, "title"))
                .setMessage(getText(args, "message"))
                .setPositiveButton(args.getInt("positive_id"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive();
                    }
                })
                .setNegativeButton(args.getInt("negative_id"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative();
                    }
                })
                .create().getDialog();
    }

    /**
     * A text given as a string wins; otherwise the resource id stored under the key with "_id".
     */
    private CharSequence getText(Bundle args, String key) {
        String text = args.getString(key);
        // With key "title": a dialog from create has a string there and uses it; one from
        // newInstance has none, so the id under "title_id" is resolved.
        return text != null ? text : getString(args.getInt(key + "_id"));
    }

    protected void onPositive() {
        confirm();
        dismissAllowingStateLoss();
    }

    protected void onNegative() {
        cancel();
        dismissAllowingStateLoss();
    }

    /**
     * Back or a tap outside reports a cancel just as the negative button does; super runs first so
     * the fragment's own handling is kept.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }
}
