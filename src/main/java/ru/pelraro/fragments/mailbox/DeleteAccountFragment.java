/*
 * Runs a screen that deletes one mail account in steps. First comes a confirmation dialog, then a
 * server request that sends a code, then entry of that code. When each countdown ends, the screen
 * offers a phone call and then contact with support. The current step is a serializable Stage
 * object that sets which panels are visible; each result handler or timer callback swaps mStage
 * and calls showStage. Server work goes through access events passed to executeAccessEvent, which
 * show a loading dialog and later hand the CommandStatus to a handle method.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.ImageLoader;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.CancelableLoadingProgressDialog;
import ru.pelraro.ctrl.dialogs.ConfirmationDialog;
import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerErrors;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.PictureBackground;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.utils.NetworkUtils;

public class DeleteAccountFragment extends BaseMailboxFragment {

    /**
     * Bundle keys for the four values that onSaveInstanceState writes and restoreState reads back;
     * the two methods must stay in step.
     */
    private static final String STATE_SCREEN_STATE = "state_screen_state";
    private static final String STATE_REG_TOKEN_ID = "state_reg_token_id";
    private static final String STATE_CODE_LENGTH = "state_code_length";
    private static final String STATE_CODE_WAIT = "state_code_wait";

    private View mDeleteAccountView;
    private CounterTextView mInfoCounterLabel;
    private View mCodeLayout;
    private EditText mCodeText;
    private View mRequestCallView;
    private View mContactSupportView;

    private View mDeleteAccountButton;
    private View mRequestCallButton;
    private View mContactSupportButton;

    /**
     * Login read from the host activity's intent in bindAccountInfo. It is sent with every server
     * request and is used to find the profile to delete.
     */
    private String mAccountLogin;
    /**
     * Token id from the last successful delete or call request. The call and confirm requests send
     * it back, so it is saved across restores.
     */
    private String mRegTokenId;
    /**
     * Code length given by the server. It stays zero until a request succeeds, which keeps the
     * text watcher from submitting anything.
     */
    private int mCodeLength;
    /**
     * Seconds that CodeWaitStage.handleCount starts the countdown from; replaced by each
     * successful delete or call request.
     */
    private int mCodeWaitSeconds;
    /**
     * Current step. It is set in onViewStateRestored and replaced by each result handler or timer
     * callback before showStage runs.
     */
    private Stage mStage;
    private DataManager mDataManager;
    private AccountManager mAccountManager;

    private TextWatcher mCodeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Submits once the typed text reaches the server's length; with mCodeLength 6, the
            // sixth digit sends the code. Clearing the field fires this method again with length
            // 0, which fails the check, so no second request goes out.
            if (mCodeLength > 0 && s.length() >= mCodeLength) {
                confirmDeleteAccount(s.toString());
                s.clear();
            }
        }
    };

    /**
     * Opens the confirmation dialog; the user's answer comes back through onRequestResult with
     * DELETE_DIALOG.
     */
    private View.OnClickListener mDeleteAccountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };

    private View.OnClickListener mRequestCallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            requestCall();
        }
    };

    private View.OnClickListener mContactSupportClickListener = new View.OnClickListener() {

        @Analytics
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
            // Tracking runs only when the fragment is attached. Otherwise the context is an
            // AnalyticsExempt and the instanceof check skips the event.
            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "ContactSupport");
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.with(context).track("DeleteAccount_Action", params);
            }
        }
    };

    /**
     * Fires when the code-entry countdown ends and moves the screen to the step that offers a
     * phone call.
     */
    private CounterTextView.OnCounterTickListener mRequestCallTimerListener = new CounterTextView.OnCounterTickListener() {

        @Override
        public void timeRunOut() {
            mStage = new RequestCallStage();
            mStage.showStage(DeleteAccountFragment.this);
        }
    };

    /**
     * Fires when the wait after a call request ends and moves the screen to the contact-support
     * step.
     */
    private CounterTextView.OnCounterTickListener mContactSupportTimerListener = new CounterTextView.OnCounterTickListener() {

        @Override
        public void timeRunOut() {
            mStage = new ContactSupportStage();
            mStage.showStage(DeleteAccountFragment.this);
        }
    };

    @Analytics
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers are fetched before any view is built, because bindAccountInfo and the
        // access events use them.
        mDataManager = CommonDataManager.from(getActivity());
        mAccountManager = AccountManager.get(getActivity().getApplicationContext());

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.with(context).track("DeleteAccount_View", params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.delete_account_fragment, null);

        mDeleteAccountView = root.findViewById(R.id.delete_account_view);
        mInfoCounterLabel = (CounterTextView) root.findViewById(R.id.info_counter_label);
        mCodeLayout = root.findViewById(R.id.code_layout);
        mCodeText = (EditText) root.findViewById(R.id.code_text);
        mRequestCallView = root.findViewById(R.id.request_call_view);
        mContactSupportView = root.findViewById(R.id.contact_support_view);
        mDeleteAccountButton = root.findViewById(R.id.delete_account_btn);
        mRequestCallButton = root.findViewById(R.id.request_call_button);
        mContactSupportButton = root.findViewById(R.id.contact_support_button);

        // These calls must follow the lookups above, since each uses the view fields just
        // assigned.
        setupToolbar(root);
        bindAccountInfo(root);
        setupListeners();

        PictureBackground.from(getContext(), (ImageView) root.findViewById(R.id.picture_background),
                R.color.main_background_color).apply();
        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The step needs the saved bundle, so it is chosen here; with no bundle the flow starts at
        // the delete-button step. showStage also needs the views, which exist by this callback.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            mStage = new DeleteAccountStage();
        }

        mStage.showStage(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stage object itself is serialized, so its class decides which panels come back after
        // recreation.
        outState.putSerializable(STATE_SCREEN_STATE, mStage);
        outState.putString(STATE_REG_TOKEN_ID, mRegTokenId);
        outState.putInt(STATE_CODE_LENGTH, mCodeLength);
        outState.putInt(STATE_CODE_WAIT, mCodeWaitSeconds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only a positive answer in the confirmation dialog starts the delete request; other
            // results and request codes are ignored.
            case DELETE_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    requestDeleteAccount();
                }
                break;
            default:
                break;
        }
    }

    private void restoreState(Bundle savedState) {
        mStage = (Stage) savedState.getSerializable(STATE_SCREEN_STATE);
        mRegTokenId = savedState.getString(STATE_REG_TOKEN_ID);
        mCodeLength = savedState.getInt(STATE_CODE_LENGTH);
        mCodeWaitSeconds = savedState.getInt(STATE_CODE_WAIT);
    }

    private void setupToolbar(View root) {
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.delete_account);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * A missing first or last name is skipped, so with no stored names the result is empty; trim
     * removes the joining space.
     */
    private String getFullName(String login) {
        Account account = new Account(login, "com.my.mail");
        return new StringBuilder()
                .append(java.util.Objects.toString(mAccountManager.getUserData(account, "account_key_first_name"), ""))
                .append(" ")
                .append(java.util.Objects.toString(mAccountManager.getUserData(account, "account_key_last_name"), ""))
                .toString().trim();
    }

    private void bindAccountInfo(View root) {
        ImageView accountImage = (ImageView) root.findViewById(R.id.account_avatar);
        TextView accountLabel = (TextView) root.findViewById(R.id.account_email);

        // The login comes from the activity's intent extra; the name, the avatar and all requests
        // depend on it.
        mAccountLogin = getActivity().getIntent().getStringExtra("account_login");
        accountLabel.setText(mAccountLogin);

        TextView accountName = (TextView) root.findViewById(R.id.account_name);
        String fullName = getFullName(mAccountLogin);
        // An empty full name hides the label instead of leaving a blank line.
        if (TextUtils.isEmpty(fullName)) {
            accountName.setVisibility(View.GONE);
        } else {
            accountName.setText(fullName);
            accountName.setVisibility(View.VISIBLE);
        }

        Account account = new Account(mAccountLogin, "com.my.mail");
        // The stored first name is passed to the avatar loader along with the login.
        ImageLoader.from(getActivity()).forAccount(mAccountLogin)
                .loadAvatar(accountImage, mAccountManager.getUserData(account, "account_key_first_name"), getActivity());
    }

    private void setupListeners() {
        mCodeText.addTextChangedListener(mCodeTextWatcher);

        mDeleteAccountButton.setOnClickListener(mDeleteAccountClickListener);
        mRequestCallButton.setOnClickListener(mRequestCallClickListener);
        mContactSupportButton.setOnClickListener(mContactSupportClickListener);
    }

    @Analytics
    private void requestDeleteAccount() {
        // When offline, an error is shown and no request goes out, but the action is still tracked
        // below.
        if (checkInternet(R.string.no_internet_delete_account)) {
            executeAccessEvent(new DeleteAccountEvent(DeleteAccountFragment.this));
        }
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Delete");
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.with(context).track("DeleteAccount_Action", params);
        }
    }

    @Analytics
    private void requestCall() {
        // Same pattern as requestDeleteAccount: the call request is skipped when offline, and the
        // tap is tracked either way.
        if (checkInternet(R.string.no_internet_request_call)) {
            executeAccessEvent(new RequestCallEvent(DeleteAccountFragment.this));
        }
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "RequestCall");
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.with(context).track("DeleteAccount_Action", params);
        }
    }

    /**
     * On success, the new token, code length and wait replace the old ones, the wait stage starts
     * its countdown and the keyboard opens for the code. Any failure keeps the current stage and
     * only shows an error.
     */
    private void handleTokensSendResult(CommandStatus<?> response) {
        if (response instanceof CommandStatus.OK) {
            TokensSendCommand.Result data = (TokensSendCommand.Result) response.getData();

            mRegTokenId = data.getRegToken();
            mCodeLength = data.getCodeLength();
            mCodeWaitSeconds = data.getWaitSeconds();

            mStage = new RequestCallWaitStage();
            mStage.showStage(this);
            showKeyboard();
        } else {
            showStatusError(response);
        }
    }

    /**
     * Same shape as handleTokensSendResult but for the first delete request; success moves to
     * CodeWaitStage, whose countdown leads to the call option.
     */
    private void handleDeleteAccountResult(CommandStatus<?> response) {
        if (response instanceof CommandStatus.OK) {
            DeleteAccountCommand.Result data = (DeleteAccountCommand.Result) response.getData();

            mRegTokenId = data.getTokenId();
            mCodeLength = data.getCodeLength();
            mCodeWaitSeconds = data.getCodeWait();

            mStage = new CodeWaitStage();
            mStage.showStage(this);
            showKeyboard();
        } else {
            showStatusError(response);
        }
    }

    /**
     * Called from the text watcher with the full typed code; the event keeps the code because the
     * field is cleared right after.
     */
    private void confirmDeleteAccount(String code) {
        if (checkInternet(R.string.no_internet_delete_account_confirm)) {
            executeAccessEvent(new ConfirmCodeEvent(DeleteAccountFragment.this, code));
        }
    }

    /**
     * A rejected code clears the field so the user can type again. Only ATTEMPTS_EXCEEDED resets
     * to the delete-button step, which stops the countdown and hides the keyboard; other errors
     * leave code entry open.
     */
    private void handleConfirmResult(CommandStatus<?> response) {
        if (response instanceof CommandStatus.OK) {
            onAccountDeleted();
        } else {
            mCodeText.setText(null);
            showStatusError(response);
            if (response instanceof MailCommandStatus.ATTEMPTS_EXCEEDED) {
                mStage = new DeleteAccountStage();
                mStage.showStage(this);
            }
        }
    }

    @Analytics
    private void onAccountDeleted() {
        Toast.makeText(getActivity(), R.string.account_deleted, Toast.LENGTH_LONG).show();

        MailboxProfile profile = mDataManager.getAccount(mAccountLogin);
        // The listener's onLogout restarts the app at the splash screen with a logout action. The
        // activity is finished right after deleteProfile is called.
        mDataManager.deleteProfile(profile, new DataManager.LogoutLastAccountListener() {

            @Override
            public void onLogout(MailboxProfile account) {
                logoutAndOpenSplash();
            }
        });
        getActivity().finish();
        // This runs after finish(), so whether tracking happens depends on the fragment still
        // being attached here.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ConfirmSuccess");
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.with(context).track("DeleteAccount_Action", params);
        }
    }

    /**
     * Picks both the message and the tracked action name. A retry-limit status maps to a timeout.
     * Otherwise, Integer data is used as a message resource and ErrorInfo gives both a name and a
     * resource. Anything else gets a generic message, and the action stays request_error.
     */
    private void showStatusError(CommandStatus<?> response) {
        String action = "request_error";
        int errorText;
        if (response instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            action = "connection_timeout";
            errorText = R.string.request_timed_out;
        } else {
            if (response.getData() instanceof Integer) {
                errorText = (Integer) response.getData();
            } else if (response.getData() instanceof ServerErrors.ErrorInfo) {
                ServerErrors.ErrorInfo data = (ServerErrors.ErrorInfo) response.getData();
                action = data.errorName;
                errorText = data.messageResId;
            } else {
                errorText = R.string.unable_to_complete_request;
            }
        }
        showErrorMessage(errorText, action);
    }

    @Analytics
    private void showErrorMessage(int message, String action) {
        ErrorNotifier.from(getContext()).error()
                .message(message).build()
                .show();
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null errorName into the text "null" instead of failing.
        params.put("Error", String.valueOf(action));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.with(context).track("DeleteAccount_Error", params);
        }
    }

    /**
     * Returns whether the device is online and shows the given message when it is not; callers
     * skip their request on false.
     */
    private boolean checkInternet(int message) {
        boolean isOnline = false;
        if (NetworkUtils.isOnline(getActivity())) {
            isOnline = true;
        } else {
            ErrorNotifier.from(getContext()).error()
                    .message(message).build()
                    .show();
        }
        return isOnline;
    }

    private void logoutAndOpenSplash() {
        Intent intent = SplashScreenActivity.createIntent((Context) getActivity());
        intent.putExtra("account_login", mAccountLogin);
        intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        // NEW_TASK with CLEAR_TASK drops the existing activity stack, so the splash screen starts
        // alone with the login and the logout action.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private String getLogin() {
        return mAccountLogin;
    }

    private String getRegTokenId() {
        return mRegTokenId;
    }

    /**
     * Focus is requested first, and showing the soft input is posted so it runs after the view has
     * handled the focus change.
     */
    private void showKeyboard() {
        mCodeText.requestFocus();
        mCodeText.post(new Runnable() {

            @Override
            public void run() {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(mCodeText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mCodeText.getWindowToken(), 0);
    }

    private void showDeleteDialog() {
        ConfirmationDialog dialog = ConfirmationDialog.create(getString(R.string.delete_account),
                getString(R.string.delete_account_message, mAccountLogin));
        // Making this fragment the target routes the dialog's answer to onRequestResult.
        dialog.setTarget(this, RequestCode.DELETE_DIALOG);
        dialog.show(getFragmentManager(), "delete_dialog");
    }

    private void showLoadingDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        new CancelableLoadingProgressDialog().show(fragmentManager, "loading_progress_dialog");
        // Running pending transactions at once adds the dialog now, so hideLoadingDialog can find
        // it by tag even when a result arrives quickly.
        getFragmentManager().executePendingTransactions();
    }

    private void hideLoadingDialog() {
        LoadingProgressDialog dialog = (LoadingProgressDialog) getFragmentManager().findFragmentByTag("loading_progress_dialog");
        // Nothing happens when no dialog is showing; dismissAllowingStateLoss lets a late result
        // close it even after state was saved.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Base of the screen steps. The stages declare no instance fields, so serializing one records
     * only which step is current. showDeleteAccountBtn shows either the delete panel or the code
     * panel and hides the call and support panels, so each stage turns on just its own panel.
     */
    private static abstract class Stage implements Serializable {

        abstract void showStage(DeleteAccountFragment fragment);

        void showDeleteAccountBtn(DeleteAccountFragment fragment, boolean show) {
            fragment.mDeleteAccountView.setVisibility(show ? View.VISIBLE : View.GONE);
            fragment.mCodeLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            fragment.mRequestCallView.setVisibility(View.GONE);
            fragment.mContactSupportView.setVisibility(View.GONE);
        }
    }

    private static class ContactSupportStage extends Stage {

        private static final long serialVersionUID = 5_6_6_8_9_7_4_5_2_0_6_2_4_3_1_3_9_7_3L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            // The code panel stays visible above the support panel, so a code received earlier can
            // still be entered.
            showDeleteAccountBtn(fragment, false);
            fragment.mContactSupportView.setVisibility(View.VISIBLE);
            fragment.mInfoCounterLabel.setText(R.string.contact_support_info);
        }
    }

    /**
     * Reuses the CodeWaitStage countdown with a different label, and leads to the support step
     * when the wait ends.
     */
    private static class RequestCallWaitStage extends CodeWaitStage {

        private static final long serialVersionUID = 7_5_6_2_8_0_9_2_5_2_6_3_5_3_8_9_5_8_2L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            showDeleteAccountBtn(fragment, false);
            handleCount(fragment, R.string.request_call_wait, fragment.mContactSupportTimerListener);
        }
    }

    private static class RequestCallStage extends Stage {

        private static final long serialVersionUID = -3_1_6_2_0_4_7_5_5_1_1_9_2_9_9_1_6_3_7L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            showDeleteAccountBtn(fragment, false);
            fragment.mRequestCallView.setVisibility(View.VISIBLE);
            fragment.mInfoCounterLabel.setText(R.string.request_call_info);
        }
    }

    /**
     * Shows the code field with a countdown from mCodeWaitSeconds; when it runs out, the call step
     * follows.
     */
    private static class CodeWaitStage extends Stage {

        private static final long serialVersionUID = -7_4_7_6_5_2_0_0_3_5_0_7_5_5_6_0_0_2_1L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            showDeleteAccountBtn(fragment, false);
            handleCount(fragment, R.string.code_wait, fragment.mRequestCallTimerListener);
        }

        protected void handleCount(DeleteAccountFragment fragment, int counterTitle, CounterTextView.OnCounterTickListener listener) {
            // Label and listener are set on every call, so a countdown that kept running reports
            // to this fragment's current listener.
            fragment.mInfoCounterLabel.setCounterText(fragment.getString(counterTitle));
            fragment.mInfoCounterLabel.setOnCounterTickListener(listener);
            // a countdown that survived a restore keeps running instead of restarting
            if (fragment.mInfoCounterLabel.getStatus() != CounterTextView.Status.RUNNING) {
                fragment.mInfoCounterLabel.startCounter(fragment.mCodeWaitSeconds);
            }
        }
    }

    /**
     * The starting step, also reached when code attempts run out: it shows the delete button,
     * stops any countdown and hides the keyboard.
     */
    private static class DeleteAccountStage extends Stage {

        private static final long serialVersionUID = -4_5_5_2_0_9_5_0_4_9_0_5_8_6_2_1_6_6_7L;

        @Override
        public void showStage(DeleteAccountFragment fragment) {
            showDeleteAccountBtn(fragment, true);
            fragment.mInfoCounterLabel.setText(R.string.delete_account_info);
            fragment.mInfoCounterLabel.stopCounter();
            fragment.hideKeyboard();
        }
    }

    /**
     * Asks the server to call the user, sending the login and the current token id; the result
     * goes to handleTokensSendResult.
     */
    private static class RequestCallEvent extends FragmentAccessEvent<DeleteAccountFragment> {

        private static final long serialVersionUID = 1_5_2_1_5_0_4_3_3_1_1_9_7_4_2_1_3_8L;

        protected RequestCallEvent(DeleteAccountFragment deleteAccountFragment) {
            super(deleteAccountFragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            DeleteAccountFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().callForDeleteAccount(accessCallBackHolder, fragment.getLogin(),
                    fragment.getRegTokenId(), this);
            // The loading dialog is shown once the request is handed off, and onComplete hides it
            // before handling the result.
            fragment.showLoadingDialog();
        }

        @Override
        public void onComplete(@NonNull DeleteAccountFragment fragment, Command command) {
            fragment.hideLoadingDialog();
            fragment.handleTokensSendResult((CommandStatus<?>) command.getResult());
        }
    }

    /**
     * Starts deletion with only the login; the response supplies the token that the call and
     * confirm events send later.
     */
    private static class DeleteAccountEvent extends FragmentAccessEvent<DeleteAccountFragment> {

        private static final long serialVersionUID = 1_5_2_1_5_0_4_3_3_5_1_9_7_4_2_1_3_8L;

        protected DeleteAccountEvent(DeleteAccountFragment deleteAccountFragment) {
            super(deleteAccountFragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            DeleteAccountFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().deleteAccount(accessCallBackHolder, fragment.getLogin(), this);
            fragment.showLoadingDialog();
        }

        @Override
        public void onComplete(@NonNull DeleteAccountFragment fragment, Command command) {
            fragment.hideLoadingDialog();
            fragment.handleDeleteAccountResult((CommandStatus<?>) command.getResult());
        }
    }

    /**
     * Confirms deletion by sending the typed code together with the login and token id; the result
     * goes to handleConfirmResult.
     */
    private static class ConfirmCodeEvent extends FragmentAccessEvent<DeleteAccountFragment> {

        private static final long serialVersionUID = 7_2_6_5_8_1_4_3_4_8_6_6_3_9_8_1_0_3_1L;

        /**
         * Held in the event because the input field is cleared as soon as the code is submitted.
         */
        private final String mCode;

        protected ConfirmCodeEvent(DeleteAccountFragment deleteAccountFragment, String code) {
            super(deleteAccountFragment);
            mCode = code;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            DeleteAccountFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().deleteAccountConfirm(accessCallBackHolder, fragment.getLogin(),
                    fragment.getRegTokenId(), mCode, this);
            fragment.showLoadingDialog();
        }

        @Override
        public void onComplete(@NonNull DeleteAccountFragment fragment, Command command) {
            fragment.hideLoadingDialog();
            fragment.handleConfirmResult((CommandStatus<?>) command.getResult());
        }
    }
}
