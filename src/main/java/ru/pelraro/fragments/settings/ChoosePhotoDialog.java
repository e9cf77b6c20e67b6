/*
 * Builds the avatar source list dialog from a title resource, an account and the actions array,
 * all kept in the fragment arguments. When the user picks a row, the dialog adds that account back
 * to the result intent.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The list of avatar sources; the chosen one comes back under "extra_item_click_action", with the
 * account it is for (if any) under "EXTRA_PROFILE".
 */
public class ChoosePhotoDialog extends ActionListDialog {

    public static ChoosePhotoDialog newInstance(int titleResId, MailboxProfile profile, ChoosePhotoActions[] actions) {
        ChoosePhotoDialog dialog = new ChoosePhotoDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putSerializable("EXTRA_PROFILE", profile);
        args.putSerializable("actions", actions);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The title text is resolved once into title_string; a recreated dialog already has it and
        // skips this.
        if (args.getString("title_string") == null) {
            args.putString("title_string", getString(args.getInt("title_id")));
        }
    }

    @Override
    protected void onItemResult(Intent resultIntent, int item) {
        // The profile is copied as given, null included when no account was passed.
        resultIntent.putExtra("EXTRA_PROFILE", getArguments().getSerializable("EXTRA_PROFILE"));
    }
}
