/*
 * Drives a two-press flow off one button. The first press with a phone sends a code, and later
 * presses check the typed code and, on success, go straight on to sign-up and account creation.
 * The codeSent flag alone decides which request a press runs; showCodeField sets it, and the saved
 * state keeps it across recreation. Each request goes through run, whose Step callback picks the
 * next step, so the progress dialog stays up from the code check until sign-up ends or fails.
 */
package ru.pelraro.registration.ui;

import android.accounts.Account;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.auth.request.SendSmsCode;
import ru.pelraro.auth.request.SmsCodeCheck;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;

/**
 * Confirms the phone of a new mailbox filled in on the registration form (extra "account_data")
 * and creates it: a code goes to the typed phone by SMS, the code is checked for a phone token,
 * and the sign-up by phone then makes the account, which is added to the device and returned.
 * The form also passes "need_use_lib_verify" (the configuration's libverify switch); verifying
 * through libverify needs its SDK, which this build does not have, so the code goes by SMS.
 */
public class RegistrationConfirmActivity extends BaseRegistrationConfirmActivity {

    /**
     * Saved-state key for codeSent; restoring it reopens the code field with the button
     * relabelled.
     */
    private static final String STATE_CODE_SENT = "code_sent";

    /**
     * Form data from the "account_data" extra; signUp sends it and sets the confirmed phone on it
     * before addAccount reads it.
     */
    private AccountData accountData;
    /**
     * False until a code was sent or a resend was refused for rate limit; while false the button
     * sends a code, after that it checks one.
     */
    private boolean codeSent;
    private EditText phoneView;
    private EditText codeView;
    private TextView errorView;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_confirm_activity);
        setTitle(R.string.reg_confirm_title);
        accountData = (AccountData) getIntent().getSerializableExtra("account_data");
        phoneView = (EditText) findViewById(R.id.reg_confirm_phone);
        codeView = (EditText) findViewById(R.id.reg_confirm_code);
        errorView = (TextView) findViewById(R.id.reg_confirm_error);
        nextButton = (Button) findViewById(R.id.reg_confirm_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        // Only the saved flag restores the code step; a fresh start begins at sending the code.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_CODE_SENT)) {
            showCodeField();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CODE_SENT, codeSent);
    }

    /**
     * The phone is read on every press, even in the code step, so a phone edited after sending is
     * the one checked and stored.
     */
    private void onNextClicked() {
        hideError();
        String phone = phoneView.getText().toString().trim();
        // An empty phone shows its hint text as the error and sends nothing, in either step.
        if (TextUtils.isEmpty(phone)) {
            showError(getString(R.string.reg_confirm_phone_hint));
        } else if (!codeSent) {
            sendCode(phone);
        } else {
            checkCode(phone, codeView.getText().toString().trim());
        }
    }

    /**
     * Gives the send and check requests a new PreferenceHostProvider each time, built from the
     * "auth" name and the default scheme and host resources.
     */
    private CommandCallback getAuthHost() {
        return new PreferenceHostProvider(getApplicationContext(), "auth", R.string.auth_default_scheme,
                R.string.auth_default_host, null);
    }

    /**
     * Blocks the screen with a non-cancelable dialog; any status besides the two below leaves
     * codeSent false, so the next press sends again.
     */
    private void sendCode(String phone) {
        showProgress(getString(R.string.reg_confirm_sending_code));
        run(new SendSmsCode(getApplicationContext(), getAuthHost(), phone, false), new Step() {
            @Override
            public void onResult(CommandStatus<?> status) {
                dismissProgress();
                // A code sent a moment ago is still good, so a refused resend leads to it too.
                if (status instanceof CommandStatus.OK || status instanceof AuthCommandStatus.ERROR_RATE_LIMIT) {
                    showCodeField();
                } else {
                    showError(getString(R.string.unknown_error));
                }
            }
        });
    }

    /**
     * On a good code the dialog is left open and the phone token goes straight to signUp; only
     * failure dismisses it.
     */
    private void checkCode(final String phone, String code) {
        showProgress(getString(R.string.reg_dialog_text));
        run(new SmsCodeCheck(getApplicationContext(), getAuthHost(), phone, code), new Step() {
            @Override
            public void onResult(CommandStatus<?> status) {
                if (status instanceof CommandStatus.OK) {
                    signUp(phone, ((SmsCodeCheck.Data) status.getData()).getToken());
                } else {
                    dismissProgress();
                    // ERROR_INVALID_LOGIN is shown as a wrong code; every other failure gets the
                    // generic check-failed message.
                    showError(getString(status instanceof AuthCommandStatus.ERROR_INVALID_LOGIN
                            ? R.string.sms_auth_invalid_code : R.string.sms_code_check_failed));
                }
            }
        });
    }

    /**
     * On success finishWithResult also dismisses the dialog left open by checkCode.
     */
    private void signUp(final String phone, String phoneToken) {
        run(new RegistrationByPhoneCmd(getApplicationContext(), accountData, phoneToken), new Step() {
            @Override
            public void onResult(CommandStatus<?> status) {
                if (status instanceof CommandStatus.OK) {
                    // The password comes from the sign-up result, not from the form, and is what
                    // the account is stored with.
                    String password = ((AuthorizeRequestCommand.AuthResult) status.getData()).getPassword();
                    // Must come before addAccount, which writes the phone from accountData into
                    // the account's user data.
                    accountData.setPhone(phone);
                    addAccount(password);
                    finishWithResult();
                    return;
                }
                dismissProgress();
                Object data = status.getData();
                // A refused sign-up whose data is a non-empty list is read as ErrorValue items,
                // one message per field joined by line breaks; two refused fields give two lines.
                if (status instanceof CommandStatus.ERROR && data instanceof List && !((List) data).isEmpty()) {
                    List<String> messages = new ArrayList<>();
                    for (Object value : (List) data) {
                        messages.add(AbstractRegistrationFragment.getErrorMessage(RegistrationConfirmActivity.this, (ErrorValue) value));
                    }
                    showError(TextUtils.join("\n", messages));
                } else {
                    showError(getString(R.string.unknown_error));
                }
            }
        });
    }

    /**
     * Adds the signed-up account with its password, names and phone; an account of that name
     * already on the device gets the new password.
     */
    private void addAccount(String password) {
        AccountStore store = Authenticator.getAccountStore(getApplicationContext());
        Account account = new Account(accountData.getEmail(), Authenticator.ACCOUNT_TYPE);
        // When execute returns false only the password is replaced; the names of that account are
        // left as they were.
        if (!new AddAccountRequest(store, account, password)
                .putUserData("type", Authenticator.Type.SMS.toString())
                .putUserData(MailboxProfile.ACCOUNT_KEY_FIRST_NAME, accountData.getFirstName())
                .putUserData(MailboxProfile.ACCOUNT_KEY_LAST_NAME, accountData.getLastName())
                .execute()) {
            store.setPassword(account, password);
        }
        // Outside the add, so the phone is written both for a new account and for one already
        // there.
        store.setUserData(account, "phone_number", accountData.getPhone());
        // finishWithResult puts this address in the result, so it must be set before that call.
        setRegisteredEmail(accountData.getEmail());
    }

    /**
     * Sets the flag that the next press and the saved state depend on, then focuses the code and
     * relabels the button.
     */
    private void showCodeField() {
        codeSent = true;
        codeView.setVisibility(View.VISIBLE);
        codeView.requestFocus();
        nextButton.setText(R.string.reg_confirm_create);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Runs a request and hands its status over on the main thread, unless the screen is gone by
     * then.
     */
    private <R> void run(final Command<?, R> command, final Step step) {
        // The command runs through the arbiter of the application context, and the callback runs
        // on the main-thread executor, so steps may touch views.
        command.execute(RequestArbiter.from(getApplicationContext()))
                .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<R>() {
                    @Override
                    public void onComplete() {
                        // Once finish has been called the status is dropped and no step runs.
                        if (!isFinishing()) {
                            step.onResult((CommandStatus<?>) command.getResult());
                        }
                    }
                });
    }

    /**
     * One continuation per request; each callback decides what runs next.
     */
    private interface Step {
        void onResult(CommandStatus<?> status);
    }
}
