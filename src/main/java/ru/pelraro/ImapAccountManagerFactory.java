package ru.pelraro;

import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.imap.ImapAccountManager;
import ru.pelraro.mailbox.cmd.imap.ImapAuthInfo;

/**
 * Where the IMAP commands get account data from: the app's accounts, or, while a login is being
 * checked before the account exists, the credentials just typed in.
 */
public final class ImapAccountManagerFactory {

    private ImapAccountManagerFactory() {
    }

    /**
     * Credentials not yet stored in an account; the provider comes from the configuration.
     */
    public static ImapAccountManager createAccountManager(Context context, ConfigurationProvider2 configurationProvider,
                                                          Authenticator.Type type, String password) {
        return new ImapAuthInfo(configurationProvider, type, password);
    }

    public static ImapAccountManager getAccountManager(Context context) {
        return AccountManagerProvider.get(context);
    }
}
