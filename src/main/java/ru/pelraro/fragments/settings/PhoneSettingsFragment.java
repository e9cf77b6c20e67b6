/*
 * Base screen for phone settings fragments. It gives subclasses an account header and avatar, a
 * network check that shows a notice, a progress dialog, and a mapping from failed command statuses
 * to error messages with a "PhoneNumber_Error" analytics event. The mailbox holder is looked up in
 * onAttach and cleared in onDetach, so getMailboxHolder returns null outside that span. The
 * account login comes from the hosting activity's intent extra "account_login", and the phone
 * comes from the fragment arguments.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.ImageLoader;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.MailboxHolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.widget.PhoneEditor;

public class PhoneSettingsFragment extends BaseMailboxFragment {

    protected LoadingDialog progressDialog;
    private DataManager dataManager;
    private MailboxHolder mailboxHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Found among the activity's fragments by type; subclasses reach it through
        // getMailboxHolder.
        mailboxHolder = ActivityUtils.findFragment(activity, MailboxHolder.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mailboxHolder = null;
    }

    protected String getAccountLogin() {
        return getActivity().getIntent().getStringExtra("account_login");
    }

    protected String getPhone() {
        return getArguments().getString("phone");
    }

    /**
     * With no stored phone, the whole phone template is masked over its full length with '*'.
     * Otherwise the stored number is passed to maskPhone with an argument of 4.
     */
    protected String getMaskedPhone() {
        if (TextUtils.isEmpty(getPhone())) {
            String template = PhoneEditor.getPhoneTemplate();
            return PhoneEditor.maskPhone(template, template.length(), '*');
        }
        return PhoneEditor.maskPhone(getPhone(), 4, '*');
    }

    @SuppressWarnings("ConstantConditions")
    protected void bindAccountHeader(View rootView) {
        ((TextView) rootView.findViewById(R.id.account_email)).setText(getAccountLogin());
        // The name label is optional in the layout; when it exists, an empty display name hides it
        // instead of showing a blank line.
        final TextView nameLabel = (TextView) rootView.findViewById(R.id.account_name);
        if (nameLabel != null) {
            String name = getAccountDisplayName(getAccountLogin());
            if (TextUtils.isEmpty(name)) {
                nameLabel.setVisibility(View.GONE);
            } else {
                nameLabel.setText(name);
                nameLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Names are read from AccountManager user data of the account whose name is the login.
     */
    private String getAccountDisplayName(String accountLogin) {
        Account account = new Account(accountLogin, "com.my.mail");
        AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        // An absent name part is skipped, so with no stored names the result is empty.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }


    /**
     * The avatar is loaded by login; the stored first name is passed to into() with the image
     * view.
     */
    protected void loadAvatar(View rootView) {
        AccountManager accountManager = AccountManager.get(getActivity().getApplicationContext());
        String login = getAccountLogin();
        Account account = new Account(login, "com.my.mail");
        String name = accountManager.getUserData(account, "account_key_first_name");
        ImageLoader.from(getActivity())
                .load(login)
                .into((ImageView) rootView.findViewById(R.id.account_avatar), name, getActivity());
    }

    /**
     * The caller supplies the message resource, so each screen can word the no-network notice for
     * its own request; the result tells the caller whether to go on.
     */
    protected boolean checkNetwork(int networkRequestCodeTextResId) {
        boolean networkOk = NetworkUtils.isNetworkAvailable(getActivity());
        // Show message if the network is unavailable
        if (!networkOk) {
            ErrorNotifier.from(getContext())
                    .builder()
                    .setMessage(networkRequestCodeTextResId)
                    .setDismissible()
                    .show();
        }
        return networkOk;
    }

    protected void handleRequestError(CommandStatus<?> status) {
        // This default identifier is reported unless a more specific branch below replaces it.
        String identifier = "request_error";
        int errorMessageResId;
        // The order matters: the retry-limit status type is checked first, then an Integer payload
        // is used directly as a string resource, then server error details supply both the
        // identifier and the message, and anything else gets a generic message.
        if (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            errorMessageResId = R.string.request_timed_out;
            identifier = "connection_timeout";
        } else if (status.getData() instanceof Integer) {
            errorMessageResId = (Integer) status.getData();
        } else if (status.getData() instanceof ServerErrorInfo.Details) {
            ServerErrorInfo.Details details = ((ServerErrorInfo.Details) status.getData());
            identifier = details.errorId;
            errorMessageResId = details.messageResId;
        } else {
            errorMessageResId = R.string.unable_to_complete_request;
        }
        showErrorMessage(errorMessageResId, identifier);
    }

    @Analytics
    private void showErrorMessage(int errorMessageResId, String identifier){
        ErrorNotifier.from(getContext())
                .builder()
                .setMessage(errorMessageResId)
                .setDismissible()
                .show();
        // When the fragment is detached, an AnalyticsExempt context is used and the check below
        // skips tracking, while the error notice above is still shown.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Error", String.valueOf(identifier));

        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).track("PhoneNumber_Error", params);
        }
    }

    protected void showProgress() {
        // Each call creates and shows a new dialog, and progressDialog keeps only the latest one
        // for hideProgress.
        progressDialog = LoadingDialog.create(getActivity(), null, getString(R.string.loading));
        progressDialog.show();
    }

    protected void hideProgress() {
        // The null check and the reset make hideProgress do nothing when no dialog is shown, so a
        // second call does no work.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public MailboxHolder getMailboxHolder() {
        return mailboxHolder;
    }

}
