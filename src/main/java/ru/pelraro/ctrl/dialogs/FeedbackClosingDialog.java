package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

/**
 * Asked when the user leaves the support message unsent (it is not kept as a draft): yes closes
 * the screen, no goes back to writing.
 */
public class FeedbackClosingDialog extends ConfirmationDialog {

    public FeedbackClosingDialog() {
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.contactlistmenu_feedback);
        args.putInt("message_id", R.string.feedback_closing_message);
        args.putInt("positive_id", R.string.yes);
        args.putInt("negative_id", R.string.no);
        setArguments(args);
    }

    @Override
    protected void onPositive() {
        super.onPositive();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
