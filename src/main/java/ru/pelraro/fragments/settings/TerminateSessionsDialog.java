/*
 * Sets up ConfirmationDialog entirely through argument keys and, on confirm, sends back the login
 * kept in those same arguments.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ConfirmationDialog;
import ru.pelraro.ui.RequestCode;

/**
 * Asks whether to end every other session of an account; a confirmation returns RESULT_OK with
 * the account login under "EXTRA_PROFILE".
 */
public class TerminateSessionsDialog extends ConfirmationDialog {

    public static TerminateSessionsDialog newInstance(String login) {
        TerminateSessionsDialog dialog = new TerminateSessionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.terminate_sessions_title);
        // The login goes in twice: as the message the dialog shows, and under EXTRA_PROFILE so
        // confirm can read it back from the arguments, which Android keeps when the fragment is
        // re-created.
        args.putString("message", login);
        args.putInt("positive_id", R.string.terminate_sessions_confirm);
        args.putInt("negative_id", R.string.cancel);
        args.putString("EXTRA_PROFILE", login);
        dialog.setArguments(args);
        return dialog;
    }

    public void setResultReceiver(Fragment fragment, RequestCode requestCode) {
        setTargetWithCode(fragment, requestCode);
    }

    @Override
    protected void confirm() {
        // Only confirm builds a result here; reading the login from the arguments rather than a
        // field keeps it available after the dialog is re-created.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PROFILE", getArguments().getString("EXTRA_PROFILE"));
        sendResult(Activity.RESULT_OK, intent);
    }
}
