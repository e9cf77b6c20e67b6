/*
 * Drives the screen that confirms a phone with a code. The current stage object decides which
 * views are visible: first a code-wait countdown, then a request-call button, then a second
 * countdown after a call is requested, and finally a contact-support button. Each countdown's
 * finish listener replaces the stage. A code that reaches codeLength is submitted through
 * CheckPhoneConfirmAccessEvent, while a call request goes through CheckPhoneAccessEvent; their
 * results return to handleConfirmResult and onCallRequestResult. The stage, registration token,
 * code length and wait time come from the arguments on first creation and from the saved state
 * after that, under the same keys.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.BackgroundImageLoader;
import ru.pelraro.ui.writemail.FeedbackActivity;

public class PhoneConfirmFragment extends PhoneSettingsFragment {

    /**
     * Shows both the countdowns and the fixed hints, and every stage writes to it.
     */
    private CounterTextView counterLabel;
    /**
     * Ends the first countdown by moving to the stage that offers the request-call button.
     */
    private CounterTextView.OnFinishListener requestCallCounterListener = new CounterTextView.OnFinishListener() {
        @Override
        public void onFinish() {
            stage = new RequestCallStage();
            stage.showStage(PhoneConfirmFragment.this);
        }
    };
    /**
     * Ends the countdown that follows a requested call by moving to the contact-support stage.
     */
    private CounterTextView.OnFinishListener contactSupportCounterListener = new CounterTextView.OnFinishListener() {
        @Override
        public void onFinish() {
            stage = new ContactSupportStage();
            stage.showStage(PhoneConfirmFragment.this);
        }
    };
    /**
     * Always set in onCreate, so it is ready when onCreateView calls showStage.
     */
    private StageState stage;
    private EditText codeText;
    // Submits the code as soon as it has been entered in full
    private TextWatcher codeTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Example: with codeLength 6, the sixth digit triggers submission, and the length
            // filter stops a seventh from being typed. Clearing the field gives length 0, which
            // does not submit while codeLength is above zero. Nothing is sent when checkNetwork
            // returns false.
            if (s.length() == codeLength && checkNetwork(R.string.no_internet_phone_confirm)) {
                // resendCode is the submission hook; the confirm event reads the code from the
                // field itself.
                resendCode(getCode(), getAccountLogin(), regToken);
            }
        }
    };
    private String regToken;
    private View requestCallView;
    private View contactSupportView;
    private View requestCallButton;
    private View contactSupportButton;
    /**
     * Also the maximum length allowed in codeText. It is changed after creation only through
     * setCodeLength, which resets the filter.
     */
    private int codeLength;
    /**
     * The start value, in seconds, for both countdown stages.
     */
    private int waitSeconds;
    private View.OnClickListener requestCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No request is sent when checkNetwork returns false.
            if (checkNetwork(R.string.no_internet_request_call)) {
                requestCall(getAccountLogin(), regToken);
            }
        }
    };
    private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            contactSupport();
        }
    };

    protected String getCode() {
        return codeText.getText().toString();
    }

    @Analytics
    protected void contactSupport() {
        // Opens the feedback screen before logging, so subclasses that call super get the screen
        // and this ConfirmOld event.
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();

        Map<String, String> params = new LinkedHashMap<String, String>();
        String action = "ConfirmOld_ContactSupport";
        params.put("Action", String.valueOf(action));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First creation takes the values from the arguments; a missing int key reads as 0.
        if (savedInstanceState == null) {
            stage = new CodeWaitStage();
            regToken = getArguments().getString("reg_token");
            codeLength = getArguments().getInt("code_length");
            waitSeconds = getArguments().getInt("wait_seconds");
        } else {
            // After recreation the saved stage object is restored, so the user returns to the same
            // step; its views are applied later in onCreateView.
            stage = (StageState) savedInstanceState.getSerializable("state_screen_state");
            regToken = savedInstanceState.getString("reg_token");
            codeLength = savedInstanceState.getInt("code_length");
            waitSeconds = savedInstanceState.getInt("wait_seconds");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard on the code field that onCreateView focused, so it relies on
        // onCreateView having run first.
        inputMethodManager.showSoftInput(codeText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_phone_fragment, null);
        loadAvatar(view);
        bindAccountHeader(view);

        ((TextView) view.findViewById(R.id.phone)).setText(getMaskedPhone());
        counterLabel = ((CounterTextView) view.findViewById(R.id.info_counter_label));
        codeText = ((EditText) view.findViewById(R.id.code_text));
        codeText.requestFocus();
        requestCallView = view.findViewById(R.id.request_call_view);
        contactSupportView = view.findViewById(R.id.contact_support_view);

        // Caps input at the expected code length, so the watcher never sees more than codeLength
        // characters.
        codeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        codeText.addTextChangedListener(codeTextWatcher);

        requestCallButton = view.findViewById(R.id.request_call_btn);
        contactSupportButton = view.findViewById(R.id.contact_support_btn);

        requestCallButton.setOnClickListener(requestCallClickListener);
        contactSupportButton.setOnClickListener(contactSupportClickListener);

        // Applied only after all views are bound, since every stage touches counterLabel and the
        // two option views.
        stage.showStage(this);
        BackgroundImageLoader.create(getActivity(), (ImageView) view.findViewById(R.id.picture_background),
                R.color.main_background_color).load();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the argument keys read in onCreate, so both paths restore the same
        // fields.
        outState.putSerializable("state_screen_state", stage);
        outState.putString("reg_token", regToken);
        outState.putInt("code_length", codeLength);
        outState.putInt("wait_seconds", waitSeconds);
    }

    @Analytics
    protected void requestCall(String accountLogin, String regToken) {
        executeAccessEvent(new CheckPhoneAccessEvent(this));

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();

        Map<String, String> params = new LinkedHashMap<String, String>();
        String action = "ConfirmOld_RequestCall";
        params.put("Action", String.valueOf(action));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("PhoneNumber_Action", params);
        }
    }

    protected void onCallRequestResult(CommandStatus<?> status) {
        // Results can arrive after the fragment is detached, so nothing is touched then. On
        // success the server's new token, code length and wait time replace the old ones before
        // the wait-for-call countdown starts.
        if (isAdded()) {
            if (status instanceof CommandStatus.OK) {
                TokensSendCommand.Result result = (TokensSendCommand.Result) status.getData();
                setRegToken(result.getRegToken());
                setCodeLength(result.getCodeLength());
                setWaitSeconds(result.getWaitSeconds());
                showCodeStage();
            } else {
                handleRequestError(status);
            }
        }
    }

    protected void showCodeStage() {
        // After a call request, the next countdown ends in the contact-support stage rather than
        // offering another call.
        stage = new WaitRequestCallStage();
        stage.showStage(this);
    }

    protected void setRegToken(String regToken) {
        this.regToken = regToken;
    }

    protected void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
        // The field is cleared before the new limit is applied, so text typed for the old length
        // is dropped.
        codeText.setText(null);
        codeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
    }

    protected void setWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    protected void resendCode(String code, String accountLogin, String regToken) {
        // The parameters are not read; the event takes the login, token and code from the fragment
        // when it runs.
        executeAccessEvent(new CheckPhoneConfirmAccessEvent(this));
    }

    private void handleConfirmResult(CommandStatus<?> status) {
        if (isAdded()) {
            if (CommandStatusUtils.statusOK(status)) {
                onCheckPhoneResult(status);
            } else {
                // Clears the rejected code so a new one can be typed. Too many attempts are also
                // reported to the mailbox holder.
                codeText.setText(null);
                handleRequestError(status);
                if (status instanceof MailCommandStatus.ATTEMPTS_EXCEEDED) {
                    getMailboxHolder().onAttemptsExceeded();
                }
            }
        }
    }

    protected void onCheckPhoneResult(CommandStatus<?> status) {
        // The token from the successful CheckPhoneConfirmCmd.Result is handed to the mailbox
        // holder's onOldPhoneConfirmed.
        getMailboxHolder().onOldPhoneConfirmed(((CheckPhoneConfirmCmd.Result) status.getData()).getToken());
    }

    public String getRegToken() {
        return regToken;
    }

    public EditText getCodeText() {
        return codeText;
    }

    /**
     * Last stage: the label shows a fixed hint and only the contact-support option is visible.
     */
    private static class ContactSupportStage extends StageState {
        private ContactSupportStage() {
        }

        @Override
        public void showStage(PhoneConfirmFragment fragment) {
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.VISIBLE);
            fragment.counterLabel.setText(R.string.contact_support_info);
        }
    }

    /**
     * Reuses handleCount from CodeWaitStage with a different message and listener, so its
     * countdown ends in ContactSupportStage.
     */
    private static class WaitRequestCallStage extends CodeWaitStage {
        private WaitRequestCallStage() {
        }

        @Override
        public void showStage(final PhoneConfirmFragment fragment) {
            fragment.counterLabel.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.GONE);
            handleCount(fragment, R.string.request_call_wait, fragment.contactSupportCounterListener);
        }
    }

    /**
     * Shows the request-call option with a fixed hint; reached when the first countdown ends.
     */
    private static class RequestCallStage extends StageState {
        private RequestCallStage() {
        }

        @Override
        public void showStage(PhoneConfirmFragment fragment) {
            fragment.counterLabel.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.VISIBLE);
            fragment.counterLabel.setText(R.string.request_call_info);
        }
    }

    /**
     * First stage: counts down waitSeconds, after which RequestCallStage follows.
     */
    private static class CodeWaitStage extends StageState {

        private CodeWaitStage() {
        }

        @Override
        public void showStage(final PhoneConfirmFragment fragment) {
            fragment.counterLabel.setVisibility(View.VISIBLE);
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.GONE);
            handleCount(fragment, R.string.code_wait, fragment.requestCallCounterListener);
        }

        // Starts the countdown unless one is already running
        protected void handleCount(PhoneConfirmFragment fragment, int messageId, CounterTextView.OnFinishListener counterListener) {
            CounterTextView counterView = fragment.counterLabel;
            counterView.setCounterMessage(fragment.getString(messageId));
            counterView.setOnFinishListener(counterListener);
            // A counter still running keeps its count rather than restarting when the stage is
            // shown again. Example: with waitSeconds 60, the label counts down from 60, and the
            // listener then switches the stage.
            if (counterView.getStatus() != CounterTextView.Status.RUNNING) {
                counterView.startCount(fragment.waitSeconds);
            }
        }

    }

    // Serializable so the current stage survives saving the instance state
    private static abstract class StageState implements Serializable {
        /**
         * Stages hold no fields and reach the fragment's views only through this argument, so
         * restoring one needs nothing but its class.
         */
        abstract void showStage(PhoneConfirmFragment fragment);
    }

    private static class CheckPhoneConfirmAccessEvent extends FragmentAccessEvent<PhoneConfirmFragment> {
        private static final long serialVersionUID = 7225124342663981031L;

        protected CheckPhoneConfirmAccessEvent(PhoneConfirmFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            PhoneConfirmFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow()
                    .checkPhoneConfirm(holder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getCode(), this);
            // Progress is shown once the request is sent, and it is hidden in onComplete before
            // the result is handled.
            fragment.showProgress();
        }

        @Override
        public void onComplete(@NonNull PhoneConfirmFragment fragment, Command command) {
            fragment.hideProgress();
            fragment.handleConfirmResult((CommandStatus<?>) command.getResult());
        }
    }

    private static class CheckPhoneAccessEvent extends FragmentAccessEvent<PhoneConfirmFragment> {
        private static final long serialVersionUID = 7265124342663981031L;

        protected CheckPhoneAccessEvent(PhoneConfirmFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            PhoneConfirmFragment fragment = getFragmentOrThrow();
            // Unlike the confirm event, this sends no code, only the login and the current token.
            getDataManagerOrThrow().callForCheckPhone(holder, fragment.getAccountLogin(), fragment.getRegToken(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(@NonNull PhoneConfirmFragment fragment, Command command) {
            fragment.hideProgress();
            fragment.onCallRequestResult((CommandStatus<?>) command.getResult());
        }
    }

}
