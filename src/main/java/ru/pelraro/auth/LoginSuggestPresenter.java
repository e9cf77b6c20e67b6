/*
 * Builds the login suggestions for a LoginSuggestFragment from two sources. The first is the
 * device's accounts, read at once through AccountManager and filtered by the settings. The second
 * is one login saved in Smart Lock, fetched later through a GoogleApiClient. start() shows the
 * device list first and keeps it, so the later Smart Lock callback can skip a login already
 * offered. Both sources leave out any login already added under the app's own account type, as
 * LoginScreenFragment.hasAccount checks it.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decides which of the device's accounts the login screen offers: accounts of the types the
 * settings name, whose login is a mail address of an offered domain, and which are not added to
 * the app yet.
 */
public class LoginSuggestPresenter {

    private final LoginSuggestFragment mFragment;
    private final LoginSuggestFragment.LoginSuggestSettings mSettings;

    public LoginSuggestPresenter(LoginSuggestFragment fragment, LoginSuggestFragment.LoginSuggestSettings settings) {
        mFragment = fragment;
        mSettings = settings;
    }

    /** Whether the suggestions are shown at all. */
    public boolean shouldShow() {
        return mSettings.isAccountManagerEnabled() || mSettings.isSmartLockEnabled();
    }

    /** Fills the fragment's list with the accounts offered, then the login saved in Smart Lock. */
    public void start() {
        // With the device accounts off, an empty list is shown; since showSuggestions removes all
        // views first, this also clears the buttons of earlier settings.
        final List<String> logins = mSettings.isAccountManagerEnabled() ? findSuggestions(mFragment.getContext()) : new ArrayList<String>();
        mFragment.showSuggestions(logins);
        if (mSettings.isSmartLockEnabled()) {
            final GoogleApiClient client = new GoogleApiClient.Builder(mFragment.getContext()).addApi(Auth.CREDENTIALS_API).build();
            client.connect();
            // The request is made right after connect(), and the callback disconnects the client
            // before it looks at the result.
            Auth.CredentialsApi.request(client, new CredentialRequest.Builder().setPasswordLoginSupported(true).build())
                    .setResultCallback(new ResultCallback<CredentialRequestResult>() {
                        @Override
                        public void onResult(CredentialRequestResult result) {
                            client.disconnect();
                            Credential credential = result.getCredential();
                            // The fragment may be detached when the result arrives, so isAdded is
                            // checked before it is used; the credential is also skipped when its
                            // login is already a device suggestion or an app account.
                            if (credential != null && mFragment.isAdded() && !logins.contains(credential.getId())
                                    && !LoginScreenFragment.hasAccount(mFragment.getContext(), credential.getId(), mFragment.getAuthHost().getAccountType())) {
                                mFragment.showSavedCredential(credential);
                            }
                        }
                    });
        }
    }

    List<String> findSuggestions(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        String ownType = mFragment.getAuthHost().getAccountType();
        List<String> logins = new ArrayList<>();
        // A login found under two of the listed types is offered once; this check is
        // case-sensitive, unlike hasAccount, which ignores case.
        for (String type : mSettings.getAccountTypes()) {
            for (Account account : accountManager.getAccountsByType(type)) {
                if (isOffered(account.name) && !LoginScreenFragment.hasAccount(context, account.name, ownType)
                        && !logins.contains(account.name)) {
                    logins.add(account.name);
                }
            }
        }
        return logins;
    }

    private boolean isOffered(String login) {
        if (!LoginScreenFragment.isValidEmail(login)) {
            return false;
        }
        List<String> domains = mSettings.getDomains();
        // An empty domain list offers every valid address; otherwise the lower-cased domain must
        // equal a listed entry, so an entry with capitals never matches.
        return domains.isEmpty() || domains.contains(Authenticator.getDomain(login).toLowerCase(Locale.ENGLISH));
    }
}
