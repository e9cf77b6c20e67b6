/*
 * Builds an alert from a message that is formatted with the profile's login when the dialog is
 * created. Each button is an ActionListener bound to one action, which sends that action to the
 * target and dismisses the dialog. Backing out sends only a result code.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

/**
 * Tells that an account's password stopped working and lets the user sign in again or
 * disconnect the account; the choice goes back as RESULT_OK with the action in
 * "extra_item_click_action", cancelling as RESULT_CANCELED.
 */
public class UpdateCredentialsDialog extends ResultReceiverDialog {

    public static UpdateCredentialsDialog newInstance(Context context, MailboxProfile profile) {
        UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
        Bundle args = new Bundle();
        // The login is put into the message here, so only the formatted string goes into the
        // arguments and the profile is not kept.
        args.putString("message", context.getString(R.string.update_credentials_message, profile.getLogin()));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DialogBuilderFactory.AlertBuilder(getActivity())
                .setTitle(R.string.update_credentials_title)
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.update_credentials_sign_in, new ActionListener(UpdateCredentialsActions.SIGN_IN))
                .setNegativeButton(R.string.update_credentials_disconnect, new ActionListener(UpdateCredentialsActions.DISCONNECT))
                .create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The cancel result carries no Intent, so a target must check the result code before
        // looking for the action extra.
        sendResultCode(Activity.RESULT_CANCELED);
    }

    private class ActionListener implements DialogInterface.OnClickListener {

        private final UpdateCredentialsActions mAction;

        ActionListener(UpdateCredentialsActions action) {
            mAction = action;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendResult(Activity.RESULT_OK, new Intent().putExtra("extra_item_click_action", mAction));
            // dismissAllowingStateLoss lets the dismissal go through even when the host's state
            // has already been saved.
            dismissAllowingStateLoss();
        }
    }

    public enum UpdateCredentialsActions {
        SIGN_IN,
        DISCONNECT,
        CANCEL
    }
}
