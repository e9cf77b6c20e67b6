package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.CancellableCommand;

/**
 * Shown while the sizes of the scaled pictures are worked out. Backing out of it stops that work
 * and reports RESULT_CANCELED to the target.
 */
public class ScaleProgressDialog extends LoadingProgressDialog {

    private transient CancellableCommand mCommand;

    public static ScaleProgressDialog newInstance(Context context) {
        ScaleProgressDialog dialog = new ScaleProgressDialog();
        dialog.setArguments(createArguments(context.getString(R.string.scale_progress_message), 0));
        return dialog;
    }

    public void setCommand(CancellableCommand command) {
        mCommand = command;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCommand != null) {
            mCommand.cancel();
        }
        super.onCancel(dialog);
    }
}
