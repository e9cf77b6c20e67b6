package ru.pelraro.sync;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads the outcome of a finished AccountManager request (add account, update credentials) as
 * soon as it is built and reports it: the account signed in, the sign-in cancelled or refused,
 * or the network failed. Build it in the request's callback, when the future is done.
 */
@LogConfig(logLevel = Level.D, logTag = "AccountFutureCallback")
public abstract class AccountFutureCallback {

    private static final Log LOG = Log.getLog(AccountFutureCallback.class);

    public AccountFutureCallback(AccountManagerFuture<Bundle> future) {
        try {
            Bundle result = future.getResult();
            String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName == null) {
                onAuthFail();
            } else {
                onSuccess(accountName);
            }
        } catch (OperationCanceledException | AuthenticatorException e) {
            LOG.d("Account request ended without an account", e);
            onAuthFail();
        } catch (IOException e) {
            LOG.d("Account request failed on the network", e);
            onNetworkException();
        }
    }

    public abstract void onSuccess(String accountName);

    public abstract void onAuthFail();

    public abstract void onNetworkException();
}
