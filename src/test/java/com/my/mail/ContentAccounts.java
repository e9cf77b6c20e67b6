package com.my.mail;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;

import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in account for tests of screens behind the sign-in: the server account is added to the
 * app's account store the way the sign-in does (BaseAuthenticatorFragment's addAccount) and made
 * the current one through the app's data manager.
 */
public final class ContentAccounts {

    private ContentAccounts() {
    }

    public static Mailbox.Account signIn(Context context, MailServer server, String login, String password) {
        Mailbox.Account serverAccount = server.mailbox().account(login);
        if (serverAccount == null) {
            serverAccount = server.addAccount(login, password);
        }
        AccountStore store = Authenticator.getAccountStore(context);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        if (!new AddAccountRequest(store, account, password)
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute()) {
            store.setPassword(account, password);
        }
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, serverAccount.mpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", serverAccount.mpopToken());
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                serverAccount.accessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", serverAccount.refreshToken());
        CommonDataManager.from(context).setAccount(new MailboxProfile(login));
        shadowOf(Looper.getMainLooper()).idle();
        return serverAccount;
    }

    /** Starts the app's launcher and follows it to where it lands (see {@link Launch#start}). */
    public static android.app.Activity start(android.app.Application app) throws ClassNotFoundException, InterruptedException {
        return Launch.start(app);
    }

    /** The class and shown texts of a screen (see {@link Launch#describe}). */
    public static String describe(android.app.Activity activity) {
        return Launch.describe(activity);
    }
}
