package ru.pelraro.auth;

import android.accounts.Account;

/**
 * A store of string values per account and key, such as auth tokens.
 */
public interface TokenStorage {

    String getValue(Account account, String key);

    void setValue(Account account, String key, String value);
}
