package ru.pelraro.mailapp;

import ru.pelraro.auth.BaseAuthenticatorFragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.ServiceSelectionFragment;
import ru.pelraro.fragments.mailbox.ConfigLoginSuggestFragment;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The app's login screen (action {@code ru.pelraro.auth.LOGIN}), which the account authenticator
 * opens to add an account: the service chooser, then the sign-in of the chosen service (the
 * mail password form, the phone sign-in of the MYCOM service, the provider page of a Google
 * account), with the device's accounts the configuration allows offered below.
 */
public class MailLoginActivity extends LoginActivity {

    /** The account whose sign-in succeeded while a message is being handled. */
    private Account mSignedIn;

    @Override
    protected ServiceSelectionFragment createServiceChooser() {
        return new ServiceSelectionFragment();
    }

    @Override
    protected Fragment createMycomFragment() {
        return new SmsLoginFragment();
    }

    @Override
    protected Fragment createDomainFragment() {
        return new MailRuLoginActivity2();
    }

    @Override
    protected Fragment createGoogleFragment() {
        return new GoogleDeviceAccountsFragment();
    }

    @Override
    protected LoginSuggestFragment createSuggestFragment() {
        return new ConfigLoginSuggestFragment();
    }

    @Override
    public LoginSuggestFragment.LoginSuggestSettings createSettings() {
        return new LoginSuggestSettingsImpl(ConfigurationProvider2.from(this).getConfiguration());
    }

    /**
     * The mail app signs in through the authenticator that checks the credentials over IMAP first
     * (a login of another provider's domain is added as an IMAP account), added on first use.
     */
    @Override
    protected BaseAuthenticatorFragment getAuthDelegate() {
        if (getSupportFragmentManager().findFragmentByTag(AUTHENTICATOR_TAG) == null) {
            getSupportFragmentManager().beginTransaction().add(new AccountCheckAuthenticator(), AUTHENTICATOR_TAG).commitNow();
        }
        return super.getAuthDelegate();
    }

    /**
     * A phone tied to several mailboxes: the picker of its addresses ("emails" of the arguments),
     * which signs in the one picked with the phone's confirmed code.
     */
    @Override
    protected void pickAccount(Bundle arguments) {
        Fragment picker = new GoogleAccountPickerFragment();
        picker.setArguments(arguments);
        replaceFragment(picker, true);
    }

    @Override
    protected void onAuthSucceeded(Bundle eventArgs) {
        mSignedIn = new Account(eventArgs.getString(AccountManager.KEY_ACCOUNT_NAME),
                eventArgs.getString(AccountManager.KEY_ACCOUNT_TYPE));
        super.onAuthSucceeded(eventArgs);
    }

    /**
     * The account signed in becomes the app's current one once the sign-in form has heard of the
     * success too (the mail form then cancels the requests still running, which would otherwise
     * cancel the storing of the account and its first requests), and before the AccountManager's
     * request hears of it (its answer is posted), so the screen that asked for it opens that
     * account.
     */
    @Override
    public void onMessageHandle(Message message) {
        super.onMessageHandle(message);
        if (mSignedIn != null) {
            Account account = mSignedIn;
            mSignedIn = null;
            CommonDataManager.from(this).onAccountSignedIn(account);
        }
    }
}
