package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * The app's view of the system AccountManager: account user data, passwords, auth tokens and the
 * add/update/remove flows that the account authenticator serves.
 */
public class AccountStore extends Authenticator {

    /**
     * The token type used when none is named: the mail session ("Mpop") token.
     */
    public static final String DEFAULT_TOKEN_TYPE = "ru.pelraro";

    private final AccountManager mAccountManager;

    public AccountStore(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    /**
     * Nothing is cached here: every read goes to the AccountManager, so reads are always current.
     */
    public void refresh() {
    }

    /**
     * The app's own accounts.
     */
    public Account[] getAccounts() {
        return getAccountsByType(ACCOUNT_TYPE);
    }

    public Account[] getAccounts(String type) {
        return getAccountsByType(type);
    }

    public Account[] getAccountsByType(String type) {
        return mAccountManager.getAccountsByType(type);
    }

    public boolean hasAccount(Account account) {
        for (Account existing : getAccountsByType(account.type)) {
            if (existing.equals(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the account with its password and user data, with no authenticator flow; false when the
     * account exists already or cannot be added.
     */
    public boolean addAccountExplicitly(Account account, String password, Bundle userData) {
        return mAccountManager.addAccountExplicitly(account, password, userData);
    }

    @Override
    public String getUserData(Account account, String key) {
        return mAccountManager.getUserData(account, key);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        mAccountManager.setUserData(account, key, value);
    }

    public String getAccountValue(Account account, String key) {
        return getUserData(account, key);
    }

    public void saveString(Account account, String key, String value) {
        setUserData(account, key, value);
    }

    public String readString(Account account, String key) {
        return getUserData(account, key);
    }

    public String getPassword(Account account) {
        return mAccountManager.getPassword(account);
    }

    /**
     * A null password leaves the account unable to sign in until its credentials are updated.
     */
    public void setPassword(Account account, String password) {
        mAccountManager.setPassword(account, password);
    }

    public String peekAuthToken(Account account, String tokenType) {
        return mAccountManager.peekAuthToken(account, tokenType);
    }

    /**
     * The secret an account signs in with when it names no token type: its password (an IMAP
     * mailbox logs in with it; it is stored with the account and cleared on logout).
     */
    @Override
    public String getAuthToken(Account account) {
        return getPassword(account);
    }

    public String getToken(Account account, String tokenType) {
        return peekAuthToken(account, tokenType);
    }

    /**
     * The stored token of the type; no sign-in is started when there is none.
     */
    @Override
    public String getAuthToken(Account account, String tokenType) {
        return peekAuthToken(account, tokenType);
    }

    /**
     * Asks the authenticator for a token, signing in again when it has none.
     */
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String tokenType, Bundle options, Activity activity,
                                                     AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager.getAuthToken(account, tokenType, options, activity, callback, handler);
    }

    /**
     * A null token clears the stored one.
     */
    public void setAuthToken(Account account, String tokenType, String token) {
        mAccountManager.setAuthToken(account, tokenType, token);
    }

    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                   Bundle addAccountOptions, Activity activity,
                                                   AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
    }

    public AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity,
                                                          AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager.updateCredentials(account, authTokenType, options, activity, callback, handler);
    }

    @SuppressWarnings("deprecation")
    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        return mAccountManager.removeAccount(account, callback, handler);
    }
}
