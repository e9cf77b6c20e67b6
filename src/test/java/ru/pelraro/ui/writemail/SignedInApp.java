package ru.pelraro.ui.writemail;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * The app with an account signed in on the stand-in server: the account is added to the system
 * account store with the user data and tokens the login screen stores
 * (BaseAuthenticatorFragment's sign-in), then stored among the app's accounts and made the
 * current one through the data manager, as the start-up does for the last active account.
 */
public final class SignedInApp {

    private SignedInApp() {
    }

    public static MailboxProfile signIn(Application app, MailServer server, String login, String password) throws Exception {
        Mailbox.Account tokens = server.mailbox().signIn(login, password);
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, password)
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute();
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, tokens.mpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", tokens.mpopToken());
        store.setAuthToken(account, ru.pelraro.auth.CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                tokens.accessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", tokens.refreshToken());

        CommonDataManager dataManager = CommonDataManager.from(app);
        MailboxProfile profile = BaseMailboxContext.from(account, app).getProfile();
        dataManager.submitRequest(new RefreshAccounts(app, Collections.singletonList(profile))).get();
        dataManager.submitRequest(new LoadAccountsInMailCacheCmd(app)).get();
        idle();
        dataManager.setAccount(profile);
        idle();
        return profile;
    }

    /** The compose screen as the app opens it for a new mail. */
    public static Intent newMail(Application app) {
        return WriteActivity.createIntent(app, WriteActivity.class);
    }

    /**
     * The intent the app starts the given service with (the app's database work runs on its own
     * threads, so this waits up to five seconds), or null.
     */
    public static Intent awaitStartedService(Application app, Class<?> service) throws InterruptedException {
        return awaitStartedService(app, service, 100);
    }

    /** As above, waiting up to the given number of 50 ms steps. */
    public static Intent awaitStartedService(Application app, Class<?> service, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The texts the activity's window shows. */
    public static String shownTexts(android.app.Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(android.view.View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
