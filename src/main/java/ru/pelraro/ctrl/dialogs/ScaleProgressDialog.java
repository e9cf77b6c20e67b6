package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.CancellableCommand;

/**
 * Shown while the sizes the attached pictures would have when made smaller are worked out;
 * backing out of it stops that command.
 */
public class ScaleProgressDialog extends LoadingProgressDialog {

    @Nullable
    private CancellableCommand command;

    public static ScaleProgressDialog newInstance(Context context) {
        ScaleProgressDialog dialog = new ScaleProgressDialog();
        dialog.setArguments(createArguments(context.getString(R.string.scale_progress), 0));
        return dialog;
    }

    public void setCommand(CancellableCommand command) {
        this.command = command;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (command != null) {
            command.cancel();
        }
        super.onCancel(dialog);
    }
}
