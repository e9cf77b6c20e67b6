package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.ServiceSelectionFragment;
import ru.pelraro.auth.webview.OAuthWebViewFragment;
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
        return new OAuthWebViewFragment();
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
     * The account signed in becomes the app's current one before the AccountManager's request
     * hears of it, so the screen that asked for it opens that account. That is posted: the sign-in
     * form handles the success after this and cancels the app's requests then (MailRuLoginActivity2),
     * which would cancel the account's own start (storing it, loading its folders) too.
     */
    @Override
    protected void onAuthSucceeded(Bundle eventArgs) {
        CommonDataManager dataManager = CommonDataManager.from(this);
        Account account = new Account(eventArgs.getString(AccountManager.KEY_ACCOUNT_NAME),
                eventArgs.getString(AccountManager.KEY_ACCOUNT_TYPE));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dataManager.onAccountSignedIn(account);
            }
        });
        super.onAuthSucceeded(eventArgs);
    }
}
