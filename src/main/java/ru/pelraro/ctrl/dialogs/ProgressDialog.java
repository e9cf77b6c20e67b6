package ru.pelraro.ctrl.dialogs;

import android.content.DialogInterface;

import ru.pelraro.mailbox.cmd.CancellableCommand;

/**
 * The progress of a command (saving attachments): backing out of the dialog cancels the command.
 */
public class ProgressDialog extends LoadingProgressDialog {

    private CancellableCommand mCommand;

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
