/*
 * Drives a two-step phone login: the user enters a phone number and asks for an SMS code or a
 * call, then types the code, which is submitted on its own once it reaches the length the server
 * reported. Code requests and the final login all go out through sendAuthenticateMessage with
 * Authenticator.Type.SMS. Replies come back via onMessageHandle to SmsResultHandler, which routes
 * them to onSmsCodeSent or onSmsError. The server's code length, wait time and normalized phone
 * are kept in fields, saved in onSaveInstanceState and restored, so the code-input screen survives
 * recreation. Analytics events are sent only while the fragment is attached to an activity.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseMessageHandler;
import ru.pelraro.auth.Message;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.PhoneUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.widget.PhoneEditor;

@LogConfig(logLevel = Level.D, logTag = "SmsLoginActivity")
public class SmsLoginFragment extends BaseLoginFragment {

    private static final Log LOG = Log.getLog(SmsLoginFragment.class);

    /**
     * Set by requestCall so that the next onSmsCodeSent only clears it instead of switching to the
     * code input again.
     */
    private boolean callRequested;
    private View requestCodeLayout;
    private View passwordLayout;
    private PhoneEditor phoneEditor;
    /**
     * Normalized phone from the server's reply; sendLoginRequest uses it rather than the editor
     * text, and showCodeInput disables the editor.
     */
    private String phoneNumber;
    private View requestCallView;
    private View supportView;
    /**
     * Expected code length from the server: 0 turns off auto-submit in the code watcher, and a
     * negative value makes onLoginClick accept a code of any length.
     */
    private int smsCodeLength;
    /**
     * Seconds the code countdown runs before the call option is shown.
     */
    private int smsCodeWait;
    private CounterTextView infoCounter;
    /**
     * Keeps the same complete code from being submitted twice; see the watcher in bindCodeWatcher.
     */
    private boolean codeSubmitted;

    private View requestCodeButton;
    private View rootView;

    /**
     * Holds the latest phone validity, which updateRequestButton reads to enable or disable the
     * request button.
     */
    private PhoneLengthWatcher phoneLengthWatcher;

    @Override
    @Analytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // When the fragment is not attached, an AnalyticsExempt object takes the activity's place
        // and the instanceof check below skips the event; every tracking method here uses this
        // pattern.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_View", params);
        }
    }

    /**
     * Acts only when the saved state says the code input was visible. While rootView is still
     * null, as it is in onCreate, only the fields are restored; the call from onCreateView then
     * also shows the code input.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("code_input", false)) {
            smsCodeLength = savedInstanceState.getInt("sms_code_length", 0);
            smsCodeWait = savedInstanceState.getInt("sms_code_wait", 0);
            phoneNumber = savedInstanceState.getString("sms_code_phone");
            if (rootView != null) {
                showCodeInput();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sms_authorization, container, false);
        bindCodeWatcher(rootView);
        phoneEditor = (PhoneEditor) rootView.findViewById(R.id.phone);
        VectorDrawableCompat compoundDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_login_phone, null);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(compoundDrawable, null, null, null);
        // The listener is kept in a field so updateRequestButton can read its validity.
        phoneEditor.setPhoneTextLengthChangedListener(phoneLengthWatcher = new PhoneLengthWatcher());
        setErrorView((TextView) rootView.findViewById(R.id.error_login));
        requestCodeLayout = rootView.findViewById(R.id.request_code_layout);
        passwordLayout = rootView.findViewById(R.id.password_layout);
        requestCallView = rootView.findViewById(R.id.request_call);
        supportView = rootView.findViewById(R.id.support);
        infoCounter = (CounterTextView) rootView.findViewById(R.id.info_counter_label);
        bindButtons(rootView);
        if (getBrandConfig().showLogo()) {
            showLogo(rootView, getBrandConfig().getLogoResourceId());
        }
        // Runs after all views are bound because it may fill the phone field and send an SMS
        // request at once; restoreState comes last so that a saved code-input screen replaces the
        // initial layout.
        fillFromAccount();
        restoreState(savedInstanceState);
        return rootView;
    }

    @Override
    protected void highlightPhoneField() {
        focusAndShowKeyboard(phoneEditor);
    }

    private void bindButtons(View rootView) {
        rootView.findViewById(R.id.request_call_button).setOnClickListener(new RequestCallClickListener());
        rootView.findViewById(R.id.support_button).setOnClickListener(new SupportClickListener());

        requestCodeButton = rootView.findViewById(R.id.request_code);
        if (requestCodeButton != null) {
            requestCodeButton.setOnClickListener(new RequestCodeClickListener());
        }
    }

    private void bindCodeWatcher(View view) {
        setPasswordField((EditText)view.findViewById(R.id.password));
        getPasswordField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String code = s.toString();
                // submit automatically once the code reaches the expected length
                if (smsCodeLength == 0 || code.length() != smsCodeLength || codeSubmitted) {
                    // Any change that is not a new full-length code clears the flag. For example,
                    // with a length of 6, typing the sixth digit submits and sets the flag; the
                    // next edit, or the clearing done by onInvalidCodeEntered, resets it so a
                    // retyped code submits again.
                    codeSubmitted = false;
                } else {
                    codeSubmitted = true;
                    onLoginClick();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void updateRequestButton() {
        requestCodeButton.setEnabled(phoneLengthWatcher.valid);
    }

    private class SupportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
            startActivity(openBrowserIntent);
        }
    }

    /**
     * On a validation error the phone field gets focus with the cursor at its end, the error is
     * shown and nothing is sent.
     */
    private void validateAndRequestCode() {
        PhoneNumberValidator validator = new PhoneNumberValidator(getActivity());
        UserDataValidator.Result result = validator.getValidationResult(getPhone());
        if (result.isError()) {
            phoneEditor.requestFocus();
            phoneEditor.setSelection((phoneEditor.getText() + "").length());
            showError(result.getErrorMessage(getActivity()));
            return;
        }
        sendSmsRequest();
    }

    /**
     * Same validation as validateAndRequestCode, but a valid number leads to requestCall instead
     * of an SMS request.
     */
    private void validateAndRequestCall() {
        PhoneNumberValidator validator = new PhoneNumberValidator(getActivity());
        UserDataValidator.Result result = validator.getValidationResult(getPhone());
        if (result.isError()) {
            phoneEditor.requestFocus();
            phoneEditor.setSelection((phoneEditor.getText() + "").length());
            showError(result.getErrorMessage(getActivity()));
            return;
        }
        requestCall();
    }
    @Analytics
    private void sendSmsRequest() {
        LOG.d("sendSmsRequest()");
        getLoadingView().setVisibility(View.GONE);
        Bundle params = new Bundle();
        params.putString("sms_phone", getPhone());
        // No login or password is passed: the phone in params alone asks the server to send a
        // code, and the reply arrives through onMessageHandle.
        sendAuthenticateMessage(null, null, Authenticator.Type.SMS, params);
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params1 = new LinkedHashMap<>();
        params1.put("Action", String.valueOf("RequestCode"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_Action", params1);
        }
    }

    public String getPhone() {
        return phoneEditor.getPhoneNumber();
    }

    private void requestCall() {
        LOG.d("requestCall()");
        getLoadingView().setVisibility(View.GONE);
        Bundle params = new Bundle();
        params.putString("sms_phone", getPhone());
        // The same SMS request with request_call set asks for a call. callRequested keeps the
        // reply from opening the code input.
        params.putBoolean("request_call", true);
        callRequested = true;
        sendAuthenticateMessage(null, null, Authenticator.Type.SMS, params);
        requestCallView.setVisibility(View.GONE);
        infoCounter.setVisibility(View.VISIBLE);
        infoCounter.setCounterText(getString(R.string.request_call_timeout));
        // Hides the call option and counts down 60 seconds, after which the counter gives way to
        // the support link.
        infoCounter.startCountdown(60);
        infoCounter.setOnFinishListener(new CounterTextView.OnFinishListener() {
            @Override
            public void onFinish() {
                infoCounter.setVisibility(View.GONE);
                supportView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Analytics
    private void sendLoginRequest() {
        LOG.d("sendLoginRequest()");
        Bundle params = new Bundle();
        // Uses the normalized number from the server's reply, not the editor text.
        params.putString("sms_phone", phoneNumber);
        sendAuthenticateMessage(null, getEnteredCode(), Authenticator.Type.SMS, params);
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params1 = new LinkedHashMap<>();
        params1.put("Action", String.valueOf("SubmitCode"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_Action", params1);
        }
    }

    private void onLoginClick() {
        LOG.d("requestLoginClick()");

        // Without a network the entered code is left in place and nothing is sent.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showErrorMessage(getString(R.string.sms_auth_error_no_network), true);
            return;
        }

        // A negative length accepts any code. Otherwise the trimmed, lower-cased code must match
        // exactly: for example, 5 characters against a length of 6 clears the field and shows the
        // invalid-code error.
        if (smsCodeLength < 0 || getEnteredCode().length() == smsCodeLength) {
            sendLoginRequest();
        } else {
            getPasswordField().setText("");
            getPasswordField().requestFocus();
            showErrorMessage(getString(R.string.invalid_code), true);
        }
    }

    private String getEnteredCode() {
        // Concatenating with an empty string turns the Editable into a String, and lower-casing
        // plus trimming means " AB12 " is sent as "ab12".
        return ("" + getPasswordField().getText()).toLowerCase().trim();
    }

    @Override
    protected void fillFromAccount() {
        LOG.d("Fill view from extra login: " + getLoginExtra());
        // Acts only when a login was passed in. The account's stored phone_number user data is
        // normalized and, if present, put into the editor, and a code is requested without any
        // user action.
        if (!TextUtils.isEmpty(getLoginExtra())) {
            String phone = PhoneUtils.normalize(Authenticator.getAccountManager(getActivity())
                    .getUserData(new Account(getLoginExtra(), "com.my.mail"), "phone_number"));
            LOG.d("Try to use phone from account manager: " + phone);
            if (!TextUtils.isEmpty(phone)) {
                phoneEditor.setText(phone);
                sendSmsRequest();
            }
        }
    }

    @Override
    public void onMessageHandle(Message message) {
        super.onMessageHandle(message);
        // After the base class handles the message, SmsResultHandler routes success to
        // onSmsCodeSent and failure to onSmsError.
        message.handle(new SmsResultHandler());
    }

    public void onSmsCodeSent(Bundle params) {
        hideProgress();

        // These values feed the code watcher, the countdown and sendLoginRequest, and are saved in
        // onSaveInstanceState.
        smsCodeLength = params.getInt("sms_code_size");
        smsCodeWait = params.getInt("sms_code_wait");
        phoneNumber = params.getString("normalized_phone");

        // A reply to requestCall only clears the flag and leaves the screen as requestCall set it.
        if (callRequested) {
            callRequested = false;
        } else {
            showCodeInput();
        }
    }

    public void onSmsError(Bundle params) {
        int errorCode = params.getInt("errorCode");
        int errorMessage = params.getInt("errorMessage");
        // Error code 28 is handled like a successful send: the same code length, wait and phone
        // are read from params and the code input opens. Any other code returns focus to the phone
        // field. In both cases the message resource id from params is shown.
        if (errorCode == 28) {
            onSmsCodeSent(params);
        } else {
            hideProgress();
            phoneEditor.requestFocus();
            phoneEditor.setSelection((phoneEditor.getText() + "").length());
        }
        showErrorMessage(getString(errorMessage), true);
    }

    /**
     * Switches to the second step: the code field gets focus, a countdown of smsCodeWait seconds
     * runs before the call option appears, and the phone editor is locked so the number can't
     * change while a code is pending.
     */
    private void showCodeInput() {
        getPasswordField().requestFocus();
        infoCounter.setVisibility(View.VISIBLE);
        infoCounter.setCounterText(getString(R.string.sms_code_timeout));
        infoCounter.startCountdown(smsCodeWait);
        infoCounter.setOnFinishListener(new CounterTextView.OnFinishListener() {
            @Override
            public void onFinish() {
                requestCallView.setVisibility(View.VISIBLE);
                infoCounter.setVisibility(View.GONE);
            }
        });
        passwordLayout.setVisibility(View.VISIBLE);
        requestCodeLayout.setVisibility(View.GONE);
        phoneEditor.setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the code input is on screen; restoreState reads the other three values
        // only when this is true.
        outState.putBoolean("code_input", passwordLayout != null && passwordLayout.getVisibility() == View.VISIBLE);
        outState.putInt("sms_code_length", smsCodeLength);
        outState.putInt("sms_code_wait", smsCodeWait);
        outState.putString("sms_code_phone", phoneNumber);
    }

    @Override
    @Analytics
    public void onRegisterClicked(Bundle extras) {
        super.onRegisterClicked(extras);
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Register"));
        if (!(analyticsContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(analyticsContext).sendEvent("LoginMycom_Action", params);
        }
    }

    @Override
    @Analytics
    public void onInvalidCodeEntered() {
        showError(getString(R.string.sms_auth_invalid_code));
        // Clearing the field fires the code watcher with empty text, which resets codeSubmitted so
        // that the next full code submits again.
        getPasswordField().setText("");
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("invalid_code"));
        if (!(analyticsContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(analyticsContext).sendEvent("LoginMycom_Error", params);
        }
    }

    @Override
    protected String getDomain() {
        return "my.com";
    }

    @Override
    protected String getAnalyticsPrefix() {
        return "LoginMycom";
    }

    private class SmsResultHandler extends BaseMessageHandler {
        @Override
        public void onSuccess(Message message) {
            onSmsCodeSent(message.getData());
        }

        @Override
        public void onFailure(Message message) {
            onSmsError(message.getData());
        }
    }

    private class RequestCodeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            validateAndRequestCode();
        }
    }
    private class RequestCallClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            validateAndRequestCall();
        }
    }

    private class PhoneLengthWatcher implements PhoneTextLengthChanged {

        private boolean valid;

        /**
         * Called by the phone editor whenever the number's validity changes; the request button
         * follows this value.
         */
        @Override
        public void onPhoneValidationChanged(boolean valid) {
            this.valid = valid;
            updateRequestButton();
        }
    }
}
