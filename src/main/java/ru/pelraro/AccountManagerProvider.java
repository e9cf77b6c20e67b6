package ru.pelraro;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.imap.AccountManagerResolveDelegate;

/**
 * The IMAP side's access to the app's accounts in the system AccountManager.
 */
public class AccountManagerProvider extends AccountManagerResolveDelegate {

    private AccountManagerProvider(Context context) {
        super(context);
    }

    public static AccountManagerProvider get(Context context) {
        return new AccountManagerProvider(context);
    }

    /**
     * How the account signs in, from its stored "type".
     */
    public Authenticator.Type getAuthenticatorType(Account account) {
        return getAccountType(account);
    }
}
