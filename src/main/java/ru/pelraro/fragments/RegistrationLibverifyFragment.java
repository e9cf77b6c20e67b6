/*
 * Registration step that checks the entered email on the server before confirmation and passes the
 * server's libverify flag to the confirmation screen. startCreatingAccount runs EmailCheckCmd and
 * handles its result on the main thread. An existing alternate email shows an error; otherwise the
 * flag is stored and startConfirmationActivity is called. putExtrasInConfirmationIntent then adds
 * the stored flag as an extra.
 */
package ru.pelraro.fragments;

import android.content.Intent;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.EmailCheckCmd;
import ru.pelraro.registration.ui.RegistrationMailRuFragment;

public class RegistrationLibverifyFragment extends RegistrationMailRuFragment {

    /**
     * False until a check succeeds; written only in the success branch.
     */
    private boolean needUseLibVerify;

    @Override
    protected void startCreatingAccount() {
        final EmailCheckCmd command = new EmailCheckCmd(getContext(), getAccountData());
        command.execute(RequestArbiter.from(getContext())).observe(MainThreadProvider.getInstance(), new CommandCompleteCallback<Object>() {
            @Override
            public void onComplete() {
                // Skips the result when the fragment is no longer attached, since getString and
                // the progress UI need an attached fragment.
                if (isAdded()) {
                    stopProgress();
                    EmailCheckCmd.CheckEmailResult result = (EmailCheckCmd.CheckEmailResult) command.getResult();
                    // An alternate email that already exists stops the flow here with a field
                    // error, and no confirmation is started.
                    if (result.getAltEmailResult() != null && result.getAltEmailResult().isEmailExist()) {
                        setEmailExistsError(getString(com.my.mail.R.string.reg_err_email_already_exists));
                    } else {
                        // Stored before startConfirmationActivity so the extra reflects this
                        // check's result.
                        needUseLibVerify = result.isLibverifyEnabled();
                        startConfirmationActivity();
                    }
                }
            }
        });
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        intent.putExtra("need_use_lib_verify", needUseLibVerify);
    }
}
