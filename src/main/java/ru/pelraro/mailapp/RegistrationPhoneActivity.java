package ru.pelraro.mailapp;

import android.accounts.Account;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;

/**
 * Registration of a new mailbox for a confirmed phone (intent extras "phone_token" and
 * "sms_phone"): the form, then the new account is added to the device and the chosen photo
 * uploaded before the screen closes with the account as its result.
 */
public class RegistrationPhoneActivity extends BaseRegistrationConfirmActivity {

    private static final String TAG_REGISTRATION = "registration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_phone_activity);
        setTitle(R.string.registration_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RegistrationMyComFragment(), TAG_REGISTRATION)
                    .commit();
        }
    }

    /**
     * Adds the signed-up account with its password, names and session, then lets the form finish
     * (its photo upload, if any).
     */
    public void onAccountRegistered(String password, AccountData accountData, String type) {
        AccountStore store = Authenticator.getAccountStore(getApplicationContext());
        Account account = new Account(accountData.getEmail(), Authenticator.ACCOUNT_TYPE);
        if (!new AddAccountRequest(store, account, password)
                .putUserData("type", type)
                .putUserData(MailboxProfile.ACCOUNT_KEY_FIRST_NAME, accountData.getFirstName())
                .putUserData(MailboxProfile.ACCOUNT_KEY_LAST_NAME, accountData.getLastName())
                .execute()) {
            store.setPassword(account, password);
        }
        // the session the sign-up opened, which the form's photo upload goes with
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, accountData.getSessionToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", accountData.getSessionToken());
        CommonDataManager.from(this).onAccountSignedIn(account);
        setRegisteredEmail(accountData.getEmail());
        RegistrationMyComFragment fragment =
                (RegistrationMyComFragment) getSupportFragmentManager().findFragmentByTag(TAG_REGISTRATION);
        if (fragment != null) {
            fragment.finishRegistration();
        } else {
            finishWithResult();
        }
    }
}
