package ru.pelraro;

import android.accounts.Account;
import android.app.Application;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;


import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * An account signed in to the stand-in server as the app's sign-in leaves it: the system account
 * with the user data and tokens the sign-in form stores (BaseAuthenticatorFragment's addAccount),
 * then made the current one as the login screen does (CommonDataManager.onAccountSignedIn).
 */
public final class SignedInAccount {

    private SignedInAccount() {
    }

    public static MailboxProfile signIn(Application app, MailServer server, String login, String password) throws Exception {
        Mailbox.Account serverAccount = server.addAccount(login, password);
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, password)
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute();
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, serverAccount.mpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", serverAccount.mpopToken());
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                serverAccount.accessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", serverAccount.refreshToken());
        return makeCurrent(app, account);
    }

    /** Makes a signed-in system account the current one, once the start-up is done. */
    public static MailboxProfile makeCurrent(Application app, Account account) throws Exception {
        CommonDataManager dataManager = CommonDataManager.from(app);
        // the start-up's initialization completes on the main thread
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until && !dataManager.isInitialized()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // as the login screen does once the account is added
        dataManager.onAccountSignedIn(account);
        // and, as the app waits before it syncs the account's mail, until its profile is stored
        while (System.currentTimeMillis() < until
                && (dataManager.getAccount(account.name) == null || dataManager.isStoring(account.name))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return dataManager.getMailboxContext().getProfile();
    }

}
