/*
 * Puts an IMAP credentials check in front of the base authenticator fragment's login. A non-empty
 * login first runs ImapCredentialsCheckTask. A result bundle carrying "extra_check_result" then
 * picks the next step, and bundles without it go to the base handling. Auth errors that carry a
 * pick-account bundle become a START_PICK_ACCOUNT message for the message handler instead of
 * taking the base error path.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthenticatorFragment;
import ru.pelraro.auth.Message;
import ru.pelraro.mailbox.cmd.imap.ImapCredentialsCheckTask;
import ru.pelraro.mailbox.content.MailboxProfile;

public class AccountCheckAuthenticator extends BaseAuthenticatorFragment {

	public static AccountCheckAuthenticator createInstance(String onboardingUrl, Bundle bundle) {
        AccountCheckAuthenticator accountCheckAuthenticator = new AccountCheckAuthenticator();
        accountCheckAuthenticator.initArguments(onboardingUrl, bundle);
        return accountCheckAuthenticator;
    }

    @Override
    public void authenticate(String login, String password, Authenticator.Type type, Bundle bundle) {
        // TextUtils.isEmpty is true for both null and "", so either one goes straight to the base
        // authenticate with no IMAP check.
        if (!TextUtils.isEmpty(login)) {
            // The task gets the application context, which outlives this fragment, rather than the
            // fragment's own context.
            runCommand(new ImapCredentialsCheckTask(getContext().getApplicationContext(),
                    type,
                    login,
                    password,
                    getAuthData(),
                    bundle));
        } else {
            super.authenticate(login, password, type, bundle);
        }
    }

    @Override
    public void onAuthResult(Bundle args) {
        final String checkResult = args.getString("extra_check_result");
        // Only bundles with a check result take the IMAP branch; every other bundle reaches the
        // base class unchanged.
        if (checkResult != null) {
            handleCheckResult(checkResult, args);
        } else {
            super.onAuthResult(args);
        }
    }

    private void handleCheckResult(final String checkResult, final Bundle bundle) {
        // A switch on a String compares with equals, and checkResult is never null here because
        // onAuthResult tests it first. A value that matches no case ends the flow with no callback
        // at all.
        switch (checkResult) {
            case "check_result_ok":
                // Tags the bundle with the IMAP transport name before handing it to onAuthSuccess.
                bundle.putString("extra_transport", MailboxProfile.TransportType.IMAP.toString());
                onAuthSuccess(bundle);
                break;
            case "check_result_invalid_credentials":
                onInvalidCredentials();
                break;
            // Both outcomes retry through the base login, using the credentials kept in the
            // bundle.
            case "check_result_not_found_credentials":
            case "check_result_oauth_domain":
                loginWithCredentials(bundle);
                break;
            case "check_result_error":
                onCheckFailed(null);
                break;
        }
    }

    @Override
    protected void onAuthError(Bundle args) {
        // A null args skips the pick-account branch and reaches the base error handling.
        if (args != null && args.containsKey("com.my.auth.PICK_ACCOUNT")) {
            pickAccount(args);
        } else {
            super.onAuthError(args);
        }
    }

    private void loginWithCredentials(Bundle bundle) {
        // Calls super.authenticate rather than this class's override, so the retry does not start
        // another IMAP check. Type.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when "type" is missing.
        super.authenticate(bundle.getString("authAccount"),
                bundle.getString("password"),
                Authenticator.Type.valueOf(bundle.getString("type")),
                bundle.getBundle("extra_bundle_data"));
    }

    private void pickAccount(final Bundle bundle) {
        // Only the nested pick-account bundle is forwarded, not the whole error bundle.
        final Bundle pickerBundle = bundle.getBundle("com.my.auth.PICK_ACCOUNT");
        getMessageHandler().onMessageHandle(new Message(Message.Id.START_PICK_ACCOUNT, pickerBundle));
    }
}
