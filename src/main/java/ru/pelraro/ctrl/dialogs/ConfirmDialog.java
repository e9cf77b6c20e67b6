/*
 * A confirmation whose arguments carry four string resource ids; newInstance adds a folder id,
 * which changes what confirming does. onConfirmed either sends RESULT_OK at once or starts
 * CleanFolderEvent, whose completion calls onFolderCleaned, which sends RESULT_OK on success or
 * shows an error snackbar. The dialog is dismissed as soon as the event starts, so the folder
 * result arrives through the event after the window is gone.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.util.SnackbarFactory;

/**
 * A confirmation with its own button labels. Made for a folder (spam or bin), it empties that
 * folder once confirmed and sends RESULT_OK to its target when the folder is empty; otherwise the
 * positive button sends RESULT_OK at once.
 */
public class ConfirmDialog extends BaseDataManagerDialog {

    /**
     * Only picks the texts: 950 gets the spam title and message, any other id gets the bin ones,
     * with the clean label as the positive button in both.
     */
    private static final long SPAM_FOLDER_ID = 950L;

    public static ConfirmDialog newInstance(long folderId) {
        boolean spam = folderId == SPAM_FOLDER_ID;
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = createArgs(spam ? R.string.clear_spam_confirm_title : R.string.clear_bin_confirm_title,
                spam ? R.string.clear_spam_confirm_message : R.string.clear_bin_confirm_message,
                R.string.button_clean, R.string.cancel);
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }

    public static ConfirmDialog create(@StringRes int titleId, @StringRes int messageId,
                                       @StringRes int positiveId, @StringRes int negativeId) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(createArgs(titleId, messageId, positiveId, negativeId));
        return dialog;
    }

    /**
     * Protected so subclasses build the same keys; onCreateDialog reads all four, and
     * Bundle.getInt returns 0 for a key that was never set.
     */
    protected static Bundle createArgs(int titleId, int messageId, int positiveId, int negativeId) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("message", messageId);
        args.putInt("positive", positiveId);
        args.putInt("negative", negativeId);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new DialogBuilderFactory.AlertBuilder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmed();
                    }
                })
                .setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                        // Dismissing while allowing state loss also works after
                        // onSaveInstanceState, where a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                })
                .create().getDialog();
    }

    protected void onConfirmed() {
        // The folder key decides the mode: only dialogs from newInstance have it, so those from
        // create confirm at once.
        if (getArguments().containsKey("folder_id")) {
            executeAccessEvent(new CleanFolderEvent(this));
        } else {
            confirm();
        }
        // Dismissed right away in both modes; the clean-up keeps running as an access event and
        // reports through onFolderCleaned.
        dismissAllowingStateLoss();
    }

    private void onFolderCleaned(Command command) {
        // Any status other than OK shows the error snackbar and sends no result code, so the
        // target hears only of success.
        if (CommandStatusUtils.statusOK(command.getResult())) {
            sendResultCode(Activity.RESULT_OK);
        } else {
            SnackbarFactory.from(getContext()).create().setMessage(R.string.clear_folder_status_error).show();
        }
    }

    private static class CleanFolderEvent extends DialogFragmentAccessEvent<ConfirmDialog> {

        private static final long serialVersionUID = 4101979613446712358L;

        CleanFolderEvent(ConfirmDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The folder id is read from the arguments when the event runs, not kept in the event.
            long folderId = getFragmentOrThrow().getArguments().getLong("folder_id");
            getDataManagerOrThrow().cleanFolder(holder, folderId, this);
        }

        @Override
        public void onComplete(@NonNull ConfirmDialog fragment, Command command) {
            fragment.onFolderCleaned(command);
        }
    }
}
