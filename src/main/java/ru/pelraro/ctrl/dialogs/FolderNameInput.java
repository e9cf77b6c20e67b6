package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The name field a folder dialog shows first when it was made with the account's folder list. OK
 * checks the name (not empty, no other folder of the list with the same parent has it), sets it
 * on the folder and opens the same dialog again without the list: that one runs the command and
 * sends its result to the same target.
 */
final class FolderNameInput {

    private FolderNameInput() {
    }

    static void putFolders(Bundle args, List<MailBoxFolder> folders) {
        args.putSerializable("folders", new ArrayList<>(folders));
    }

    static boolean isAsking(MessageDialog dialog) {
        return dialog.getArguments().containsKey("folders");
    }

    static Dialog create(final MessageDialog dialog, @StringRes int titleId, final String folderKey) {
        final MailBoxFolder folder = (MailBoxFolder) dialog.getArguments().getSerializable(folderKey);
        final EditText input = new EditText(dialog.getActivity());
        input.setSingleLine();
        input.setText(folder.getName());
        final AlertDialog alert = new AlertDialog.Builder(dialog.getActivity())
                .setTitle(titleId)
                .setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = input.getText().toString().trim();
                        int error = check(name, folder, dialog.getArguments());
                        if (error != 0) {
                            input.setError(dialog.getString(error));
                            return;
                        }
                        folder.setName(name);
                        Bundle args = new Bundle(dialog.getArguments());
                        args.remove("folders");
                        args.putSerializable(folderKey, folder);
                        MessageDialog next = (MessageDialog) Fragment.instantiate(dialog.getActivity(), dialog.getClass().getName(), args);
                        next.setTargetFragment(dialog.getTargetFragment(), dialog.getTargetRequestCode());
                        next.setRequestCode(dialog.getRequestCode());
                        dialog.getFragmentManager().beginTransaction().add(next, dialog.getTag()).commitAllowingStateLoss();
                        dialog.dismissAllowingStateLoss();
                    }
                });
            }
        });
        return alert;
    }

    /**
     * The folder being renamed is the list entry with its id and its name as it still is; names
     * compare without case.
     */
    @SuppressWarnings("unchecked")
    private static int check(String name, MailBoxFolder folder, Bundle args) {
        if (name.isEmpty()) {
            return R.string.folder_name_empty;
        }
        for (MailBoxFolder other : (List<MailBoxFolder>) args.getSerializable("folders")) {
            boolean self = other.getId().equals(folder.getId()) && TextUtils.equals(other.getName(), folder.getName());
            if (!self && other.getParentId() == folder.getParentId() && name.equalsIgnoreCase(other.getName())) {
                return R.string.folder_name_exists;
            }
        }
        return 0;
    }
}
