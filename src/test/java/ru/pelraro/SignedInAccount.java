package ru.pelraro;

import android.accounts.Account;
import android.app.Application;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * An account signed in to the stand-in server as the app's sign-in leaves it: the system account
 * with the user data and tokens the sign-in form stores (BaseAuthenticatorFragment's addAccount),
 * its profile stored in the accounts table and loaded into the cache as the start-up does, and
 * made the current account of the data manager.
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

    /** Stores and caches the profile of a system account, then makes it the current one. */
    public static MailboxProfile makeCurrent(Application app, Account account) throws Exception {
        CommonDataManager dataManager = CommonDataManager.from(app);
        // the start-up's initialization completes on the main thread
        for (int i = 0; i < 500 && !dataManager.isInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        MailboxProfile profile = BaseMailboxContext.from(account, app).getProfile();
        dataManager.submitRequest(new RefreshAccounts(app, Collections.singletonList(profile))).get(10, TimeUnit.SECONDS);
        dataManager.submitRequest(new LoadAccountsInMailCacheCmd(app)).get(10, TimeUnit.SECONDS);
        MailboxProfile cached = dataManager.getAccount(login(account));
        dataManager.setAccount(cached != null ? cached : profile);
        return dataManager.getMailboxContext().getProfile();
    }

    private static String login(Account account) {
        return account.name;
    }
}
