package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.CancellableCommand;

/**
 * Shown while the app's debug information is collected for a support message; backing out of it
 * stops the collecting command.
 */
public class CollectDebugInfoDialog extends LoadingProgressDialog {

    @Nullable
    private CancellableCommand command;

    public static CollectDebugInfoDialog newInstance(Context context) {
        CollectDebugInfoDialog dialog = new CollectDebugInfoDialog();
        dialog.setArguments(createArguments(context.getString(R.string.collecting_debug_info), 0));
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
