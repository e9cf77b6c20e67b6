package ru.pelraro.auth;

import android.accounts.Account;

/**
 * The account data reads and writes that code outside the auth package needs from the
 * system account store.
 */
public interface AccountManagerWrapper {

    String getUserData(Account account, String key);

    void setUserData(Account account, String key, String value);

    /**
     * Returns the secret the account signs in with when no token type is named: its password
     * (what an IMAP login sends), or null when none is stored.
     */
    String getAuthToken(Account account);

    String getAuthToken(Account account, String tokenType);
}
