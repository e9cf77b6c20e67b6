package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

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
        return mSettings.isAccountManagerEnabled();
    }

    /** Fills the fragment's list with the accounts offered. */
    public void start() {
        mFragment.showSuggestions(shouldShow() ? findSuggestions(mFragment.getContext()) : new ArrayList<String>());
    }

    List<String> findSuggestions(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        String ownType = mFragment.getAuthHost().getAccountType2();
        List<String> logins = new ArrayList<>();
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
        return domains.isEmpty() || domains.contains(Authenticator.getDomain(login).toLowerCase(Locale.ENGLISH));
    }
}
