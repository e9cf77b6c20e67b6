package ru.pelraro.mailapp;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.auth.AccountStore;

/**
 * Adds one account to the AccountManager, with its password and the user data put here first.
 */
public class AddAccountRequest {

    private final AccountStore mStore;
    private final Account mAccount;
    private final String mPassword;
    private final Bundle mUserData = new Bundle();

    public AddAccountRequest(AccountStore store, Account account, String password) {
        mStore = store;
        mAccount = account;
        mPassword = password;
    }

    public AddAccountRequest putUserData(String key, String value) {
        mUserData.putString(key, value);
        return this;
    }

    /**
     * False when the account was not added (it is there already).
     */
    public boolean execute() {
        return mStore.addAccountExplicitly(mAccount, mPassword, mUserData);
    }
}
