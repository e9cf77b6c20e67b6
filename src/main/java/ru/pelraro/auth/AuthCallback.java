package ru.pelraro.auth;

import android.accounts.Account;

import java.util.List;

/**
 * Told how the check of an SDK sign-in request ended: the caller is not trusted, the check failed,
 * or the accounts the caller may sign in with were found (possibly none).
 */
public interface AuthCallback {

    void onAuthUntrusted();

    void onAuthError();

    void onSuitableAccounts(List<Account> accounts);
}
