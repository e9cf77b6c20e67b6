/*
 * Lets the user enter a new phone number for an account and request a confirmation code for it.
 * The phone editor reports validity through phoneValidationListener, which enables both the change
 * button and the keyboard submit action. Either path calls submitPhoneChange, which rejects a
 * number equal to the stored one, checks the network, then runs ChangePhoneAccessEvent. That event
 * sends the login, the registration token from the arguments and the server-format number through
 * the data manager and shows progress. On completion it hands the command status to
 * onChangePhoneResult, which passes the code details to the mailbox holder or shows the error.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.view.RegPhoneEditor;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.ui.BackgroundTinter;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.PhoneUtils;

public class ChangePhoneFragment extends PhoneSettingsFragment {

    private View changeButton;
    /**
     * Read once in onCreate; it is sent with the change request and passed again to
     * onPhoneCodeRequested on success.
     */
    private String regToken;
    private RegPhoneEditor phoneEditor;
    private View.OnClickListener changeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitPhoneChange();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs an arguments bundle; without one this line throws a
        // NullPointerException.
        regToken = getArguments().getString("reg_token_check");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.change_phone_settings, null);
        loadAvatar(rootView);
        bindAccountHeader(rootView);
        changeButton = rootView.findViewById(R.id.change_phone_button);
        // Stays disabled until phoneValidationListener reports a valid number.
        changeButton.setEnabled(false);
        changeButton.setOnClickListener(changeButtonClickListener);
        phoneEditor = (RegPhoneEditor) rootView.findViewById(R.id.phone);
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_login_phone, null);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        phoneEditor.setPhoneTextLengthListener(phoneValidationListener);
        phoneEditor.requestFocus();
        BackgroundTinter.tint(getActivity(), ((ImageView) rootView.findViewById(R.id.picture_background)), R.color.main_background_color).apply();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs on every resume so the keyboard is requested again for the focused editor after
        // returning to the screen.
        inputMethodManager.showSoftInput(phoneEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    private PhoneTextLengthChanged phoneValidationListener = new PhoneTextLengthChanged() {
        @Override
        public void onPhoneValidationChanged(boolean isValid) {
            changeButton.setEnabled(isValid);
            // The action listener is attached only while the number is valid, so the keyboard's
            // Enter, Done or Next key cannot submit an invalid number; with null the editor keeps
            // its default handling.
            phoneEditor.setOnEditorActionListener(isValid ? editorActionListener : null);

        }
    };

    @Analytics
    private void submitPhoneChange() {
        // The normalized number is compared with the one stored for the account; a match only
        // shows a snackbar and sends no request.
        if (getNewPhone().equals(AccountPhoneSettingsActivity.getPhoneNumber(getActivity(), getAccountLogin()))) {
            SnackbarFactory.from(getContext()).builder().setText(R.string.change_phone_phone_same).show();
        } else {
            boolean networkOk = checkNetwork(R.string.no_internet_request_code);
            if (networkOk) {
                // Disabled while the request is running; onChangePhoneResult enables it again, but
                // only if the fragment is still added.
                changeButton.setEnabled(false);
                executeAccessEvent(new ChangePhoneAccessEvent(this));
            }
        }

        // The analytics event is sent after every submit attempt, whichever branch ran above; when
        // the fragment is detached an AnalyticsExempt context is used and the check below skips
        // tracking.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("ConfirmNew_RequestCode"));

        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).track("PhoneNumber_Action", params);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;
            // IME_NULL is what the editor passes for the Enter key; returning true marks the
            // action as handled.
            if (actionId == EditorInfo.IME_NULL ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                submitPhoneChange();
                consumed = true;
            }
            return consumed;
        }
    };

    private String getNewPhone() {
        // The same normalized form is used for the same-number check and, after toServerFormat,
        // for the request.
        return PhoneUtils.normalizePhone(phoneEditor.getPhone());
    }

    /**
     * Static, so it holds no implicit reference to the fragment; the fragment is passed to the
     * superclass and read back with getFragmentOrThrow.
     */
    private static class ChangePhoneAccessEvent extends FragmentAccessEvent<ChangePhoneFragment> {
        private static final long serialVersionUID = 7265114342663981031L;

        protected ChangePhoneAccessEvent(ChangePhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            ChangePhoneFragment fragment = getFragmentOrThrow();
            dataManager.changePhone(accessCallBackHolder, fragment.getAccountLogin(), fragment.getRegToken(), PhoneUtils.toServerFormat(fragment.getNewPhone()), this);
            // Progress is shown after the request is issued; onComplete hides it before the result
            // is handled.
            fragment.showProgress();
        }

        @Override
        public void onComplete(@NonNull ChangePhoneFragment fragment, Command command) {
            fragment.hideProgress();
            fragment.onChangePhoneResult((CommandStatus<?>) command.getResult());
        }
    }


    private void onChangePhoneResult(CommandStatus<?> status) {
        // A result that arrives after the fragment has left its activity is dropped; the progress
        // was already hidden in onComplete.
        if (isAdded()) {
            changeButton.setEnabled(true);
            if (CommandStatusUtils.statusOK(status)) {
                ChangePhoneCommand.Result data = (ChangePhoneCommand.Result) status.getData();
                String canonicalLogin = data.getCanonicalLogin();
                int seconds = data.getSeconds();
                int requestCount = data.getRequestCount();
                // The code's timeout seconds and request count are forwarded with the normalized
                // number, so the next step can show the same number.
                getMailboxHolder().onPhoneCodeRequested(regToken, canonicalLogin, seconds, requestCount, getNewPhone());
            } else {
                handleRequestError(status);
            }
        }
    }

    public String getRegToken() {
        return regToken;
    }
}
