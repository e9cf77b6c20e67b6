/*
 * Builds a folder picker dialog that reports the chosen folder and moves nothing. create() passes
 * the title and hidden folder ids to the base dialog's arguments and adds the account name. When a
 * folder is picked, its id and name go back to the target as a RESULT_OK Intent, and the dialog
 * closes.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;

/**
 * Makes the folder picker of the filter editor: it only reports the chosen folder (its id and
 * name) to its target and moves nothing.
 */
public final class FolderSelectionDialogFactory {

    private FolderSelectionDialogFactory() {
    }

    public static FolderSelectDialog create(String accountName, @StringRes int titleResId, long... hiddenFolderIds) {
        return PickFolderDialog.newInstance(accountName, titleResId, hiddenFolderIds);
    }

    public static class PickFolderDialog extends FolderSelectDialog {

        static PickFolderDialog newInstance(String accountName, @StringRes int titleResId, long... hiddenFolderIds) {
            PickFolderDialog dialog = new PickFolderDialog();
            Bundle arguments = createArguments(titleResId, null, hiddenFolderIds);
            arguments.putString("account_name", accountName);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        protected void onFolderSelected(MailBoxFolderEntry folder) {
            Intent data = new Intent();
            // The receiver reads the choice from the "folder_id" (a long) and "folder_name"
            // extras.
            data.putExtra("folder_id", folder.getId());
            data.putExtra("folder_name", folder.getName());
            sendResult(Activity.RESULT_OK, data);
            // This lets the dialog close even after the host has saved its state, where a plain
            // dismiss would throw.
            dismissAllowingStateLoss();
        }
    }
}
