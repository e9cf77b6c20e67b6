package ru.pelraro.mailapp;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.auth.AccountStore;

/**
 * Adds an account of the app to the system AccountManager with its password and user data,
 * outside the add-account screen.
 */
public class AddAccountRequest {

    private final AccountStore accountStore;
    private final Account account;
    private final String password;
    private final Bundle userData = new Bundle();

    public AddAccountRequest(AccountStore accountStore, Account account, String password) {
        this.accountStore = accountStore;
        this.account = account;
        this.password = password;
    }

    public AddAccountRequest putUserData(String key, String value) {
        userData.putString(key, value);
        return this;
    }

    /**
     * @return whether the account was added
     */
    public boolean execute() {
        return accountStore.addAccountExplicitly(account, password, userData);
    }
}
