/*
 * Per-account operations used by the IMAP commands: reading an account's token and auth type,
 * registering or deleting accounts, and a worker-thread provider lookup that may return null.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import ru.pelraro.auth.Authenticator;

public interface ImapAccountManager {

    String getAccountToken(Account account, boolean address);
    Authenticator.Type getAccountType(Account account);

    void registerAccount(Account account);
    void deleteAccount(Account account);

    @Nullable
    @WorkerThread
    ProviderInfo getProviderInfo(Account account);
}
