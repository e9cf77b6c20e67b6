package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Intent;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * The form of a new mailbox at the main domain for a user with no confirmed phone yet: once the
 * address is free, the confirmation screen confirms the phone and creates the account, and its
 * result (the new account) becomes this screen's result.
 */
public class RegistrationMailRuFragment extends AbstractRegistrationFragment {

    private static final int REQUEST_CONFIRMATION = 3467;

    private LoadingDialog progressDialog;

    @Override
    protected String getDomain() {
        return getString(R.string.main_domain);
    }

    @Override
    protected void processNextButtonClicked() {
        stopProgress();
        startConfirmationActivity();
    }

    @Override
    protected void startProgress() {
        stopProgress();
        progressDialog = LoadingDialog.show(getActivity(), "", getString(R.string.reg_dialog_text));
    }

    @Override
    protected void stopProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Opens the screen that confirms the phone and creates the account from the form.
     */
    protected void startConfirmationActivity() {
        Intent intent = new Intent(getActivity(), RegistrationConfirmActivity.class);
        putExtrasInConfirmationIntent(intent);
        startActivityForResult(intent, REQUEST_CONFIRMATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled confirmation leaves the form open as it was.
        if (requestCode == REQUEST_CONFIRMATION && resultCode == Activity.RESULT_OK && getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        stopProgress();
        super.onDestroyView();
    }
}
