package ru.pelraro.registration.ui;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * Base of the screens that finish a registration: a progress dialog over the screen while a
 * request runs (with a cancel button where it can be stopped, and a bar for an upload), and the
 * result that hands the new account to the caller.
 */
public abstract class BaseRegistrationConfirmActivity extends AppCompatActivity {

    private LoadingDialog progressDialog;
    private String registeredEmail;

    public void showProgress(String message) {
        dismissProgress();
        progressDialog = LoadingDialog.create(this, null, message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showProgress(String title, String message, String cancelText, final DialogInterface.OnClickListener cancelListener) {
        dismissProgress();
        final LoadingDialog dialog = LoadingDialog.create(this, title, message);
        dialog.setCancelable(false);
        Button cancelButton = new Button(this);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        dialog.addContentView(cancelButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        progressDialog = dialog;
        progressDialog.show();
    }

    /**
     * Shows the bytes sent so far out of the total on the open progress dialog.
     */
    public void updateProgress(long current, long total) {
        if (progressDialog != null) {
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) current);
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void setRegisteredEmail(String email) {
        registeredEmail = email;
    }

    /**
     * Closes the registration with the new account's name and type as the result.
     */
    public void finishWithResult() {
        dismissProgress();
        Intent result = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, registeredEmail)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
}
