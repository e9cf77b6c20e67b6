/*
 * Shows a one-line name field filled with the previous name and keeps the dialog open until the
 * trimmed text passes the validator carried in the arguments. create packs the title, login,
 * previous name and validator into the arguments, so a recreated fragment reads the same inputs.
 * onCreateDialog builds the field and takes over the positive button once the dialog is shown.
 * onConfirm validates, then sends the result and dismisses.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * Edits a first or last name of an account. OK checks the text with the validator: an error is
 * shown on the field and the dialog stays; a valid name goes to the target as RESULT_OK with the
 * login ("arg_login"), the new name ("arg_name") and the one before ("arg_prev_name").
 */
public class ChangeNameDialog extends ResultReceiverDialog {

    /**
     * Built anew in each onCreateDialog; onConfirm reads it, so it always holds the field of the
     * dialog being shown.
     */
    private EditText mInput;

    public static ChangeNameDialog create(@StringRes int titleId, String login, String currentValue,
                                          UserDataValidator<String> validator) {
        ChangeNameDialog dialog = new ChangeNameDialog();
        Bundle args = new Bundle();
        args.putInt("arg_title", titleId);
        args.putString("arg_login", login);
        args.putString("arg_prev_name", currentValue);
        args.putSerializable("arg_validator", validator);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mInput = new EditText(getActivity());
        mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mInput.setSingleLine();
        // Only on first creation: after recreation the restored view state keeps what the user
        // typed, and setting the previous name here would overwrite it.
        if (savedInstanceState == null) {
            mInput.setText(getArguments().getString("arg_prev_name"));
            mInput.setSelection(mInput.getText().length());
        }
        // The positive button gets a null listener so the builder still adds it; its handler is
        // set in onShow, because a builder listener would dismiss the dialog after every click,
        // even on a rejected name.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("arg_title"))
                .setView(mInput)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancel();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirm();
                    }
                });
            }
        });
        return dialog;
    }

    @SuppressWarnings("unchecked")
    private void onConfirm() {
        // Trimmed before both validation and sending, so " Name " is checked and sent as "Name".
        String name = mInput.getText().toString().trim();
        UserDataValidator<String> validator = (UserDataValidator<String>) getArguments().getSerializable("arg_validator");
        UserDataValidator.Result result = validator.getValidationResult(name);
        // On error the message goes on the field and the method returns before sendResult, so the
        // dialog stays open and the target gets nothing.
        if (result.isError()) {
            mInput.setError(result.getErrorMessage(getActivity()));
            return;
        }
        // The previous name travels with the new one, so the target can compare them without
        // keeping its own copy.
        sendResult(Activity.RESULT_OK, new Intent()
                .putExtra("arg_login", getArguments().getString("arg_login"))
                .putExtra("arg_name", name)
                .putExtra("arg_prev_name", getArguments().getString("arg_prev_name")));
        dismissAllowingStateLoss();
    }
}
