/*
 * Adapts the phone-confirmation screen to confirming a new number. The inherited stages,
 * countdowns and code input are kept, but both server calls become change-phone requests. A call
 * request goes through ChangePhoneAccessEvent to callForChangePhone, and its result reaches
 * onCallRequestResult. A complete code goes through ChangePhoneConfirmAccessEvent to
 * changePhoneConfirm, and its result reaches this class's own handleConfirmResult. On success the
 * formatted new phone goes to the mailbox holder's onNewPhoneConfirmed.
 */
package ru.pelraro.fragments.settings;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.widget.RegView;

public class ConfirmNewPhoneFragment extends PhoneConfirmFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout and applies the current stage. This only swaps the title
        // and replaces the parent's phone text with one masked by PhoneEditor.maskPhone.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ((RegView) view.findViewById(R.id.phone_layout)).setTitle(getString(R.string.account_settings_new_phone));
        ((TextView) view.findViewById(R.id.phone)).setText(PhoneEditor.maskPhone(getPhone(), 0, '*'));

        return view;
    }

    @Override
    @Analytics
    protected void contactSupport() {
        // The parent opens the feedback screen and logs its ConfirmOld_ContactSupport event, so
        // one tap logs that event and then the ConfirmNew one below.
        super.contactSupport();
        // When detached, an AnalyticsExempt is used instead of the activity, and the instanceof
        // check below then skips logging.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();

        Map<String, String> params = new LinkedHashMap<String, String>();
        String action = "ConfirmNew_ContactSupport";
        params.put("Action", String.valueOf(action));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    @Analytics
    protected void requestCall(String accountLogin, String regToken) {
        // Does not call super, so the parent's check-phone call request and its
        // ConfirmOld_RequestCall event are not issued.
        executeAccessEvent(new ChangePhoneAccessEvent(this));
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();

        Map<String, String> params = new LinkedHashMap<String, String>();
        String action = "ConfirmNew_RequestCall";
        params.put("Action", String.valueOf(action));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    protected void resendCode(String code, String accountLogin, String regToken) {
        // The parameters are not read; the event takes the login, token and code from the fragment
        // when it runs.
        executeAccessEvent(new ChangePhoneConfirmAccessEvent(this));
    }

    /**
     * Needed here because the parent's version is private and the confirm event below calls this
     * one. On failure the code field is cleared for a new attempt, and too many attempts are
     * reported to the mailbox holder.
     */
    private void handleConfirmResult(CommandStatus<?> status) {
        if (isAdded()) {
            if (CommandStatusUtils.statusOK(status)) {
                onCheckPhoneResult(status);
            } else {
                getCodeText().setText(null);
                handleRequestError(status);
                if (status instanceof MailCommandStatus.ATTEMPTS_EXCEEDED) {
                    getMailboxHolder().onAttemptsExceeded();
                }
            }
        }
    }

    @Override
    protected void onCheckPhoneResult(CommandStatus<?> status) {
        // The successful status carries a ChangePhoneConfirmCmd.Result, whose phone is formatted
        // before being handed on.
        String phone = ru.pelraro.utils.PhoneUtils.format(((ChangePhoneConfirmCmd.Result) status.getData()).getPhone());
        getMailboxHolder().onNewPhoneConfirmed(phone);
    }

    @Override
    protected void onCallRequestResult(CommandStatus<?> status) {
        if (isAdded()) {
            // This checks for CommandStatus.OK directly rather than using statusOK. On success the
            // fresh token, code length and wait time replace the old ones before the wait-for-call
            // countdown starts.
            if (status instanceof CommandStatus.OK) {
                TokensSendCommand.Result result = (TokensSendCommand.Result) ((CommandStatus.OK) status).getData();
                setRegToken(result.getRegToken());
                setCodeLength(result.getCodeLength());
                setWaitSeconds(result.getWaitSeconds());
                showCodeStage();
            } else {
                handleRequestError(status);
            }
        }
    }

    /**
     * Requests a call for the new phone. The outcome goes to onCallRequestResult.
     */
    private static class ChangePhoneAccessEvent extends FragmentAccessEvent<ConfirmNewPhoneFragment> {
        private static final long serialVersionUID = 7265124342663981031L;

        protected ChangePhoneAccessEvent(ConfirmNewPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Sends the new phone along with the login and current token. The progress shown here
            // is hidden in onComplete.
            ConfirmNewPhoneFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow()
                    .callForChangePhone(holder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getPhone(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(@NonNull ConfirmNewPhoneFragment fragment, Command command) {
            fragment.hideProgress();
            fragment.onCallRequestResult((CommandStatus<?>) command.getResult());
        }
    }

    private static class ChangePhoneConfirmAccessEvent extends FragmentAccessEvent<ConfirmNewPhoneFragment> {
        private static final long serialVersionUID = 7265214342663981031L;

        protected ChangePhoneConfirmAccessEvent(ConfirmNewPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The typed code is read when the event runs, not when it was created.
            ConfirmNewPhoneFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow()
                    .changePhoneConfirm(holder, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getCode(), this);
            fragment.showProgress();
        }

        @Override
        public void onComplete(@NonNull ConfirmNewPhoneFragment fragment, Command command) {
            fragment.hideProgress();
            fragment.handleConfirmResult((CommandStatus<?>) command.getResult());
        }
    }
}
