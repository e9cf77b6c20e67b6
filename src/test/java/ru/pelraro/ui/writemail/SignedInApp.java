package ru.pelraro.ui.writemail;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.my.mail.Launch;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

import ru.pelraro.ui.SlideStackActivity;

/**
 * The app with an account of the stand-in server signed in, started from its launcher and landed
 * on the mail list; and the compose screen opened from there. The account is added as the login
 * screen adds it (BaseAuthenticatorFragment's sign-in: the system account with its user data and
 * the tokens the server's token endpoint issues) and made the current one as the login screen
 * does (CommonDataManager.onAccountSignedIn), so the app starts as for a returning user.
 */
public final class SignedInApp {

    private SignedInApp() {
    }

    /** Signs the account in, starts the app and returns the mail list it lands on. */
    public static Activity signIn(Application app, MailServer server, String login, String password) throws Exception {
        Mailbox.Account tokens = server.mailbox().signIn(login, password);
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, password)
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute();
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, tokens.mpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", tokens.mpopToken());
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                tokens.accessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", tokens.refreshToken());
        CommonDataManager dataManager = CommonDataManager.from(app);
        dataManager.onAccountSignedIn(account);

        Activity landed = Launch.awaitLanding(Launch.start(app), SlideStackActivity.class);
        MailboxProfile current = dataManager.getMailboxContext().getProfile();
        if (!(landed instanceof SlideStackActivity) || current == null || !login.equals(current.getLogin())) {
            throw new AssertionError("signed in as " + login + ", the app is not on its mail list:\n" + Launch.describe(landed));
        }
        return landed;
    }

    /** The compose screen as the mail list's toolbar entry New mail opens it, tapped there. */
    public static Intent newMail(Activity from) {
        return tapEntry(from, from.getString(com.my.mail.R.string.compose));
    }

    /** Taps the mail list's toolbar entry with the title; the screen it starts. */
    public static Intent tapEntry(Activity list, String title) {
        while (shadowOf(list).getNextStartedActivity() != null) {
            // the screens started before were handled already
        }
        idle();
        com.my.mail.SignedInApp.tap(list, title);
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * The intent the app starts the given service with (the app's database work runs on its own
     * threads, so this waits up to a minute), or null.
     */
    public static Intent awaitStartedService(Application app, Class<?> service) throws InterruptedException {
        // by time, not by steps: a loaded machine needs more of them
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            Intent intent = awaitStartedService(app, service, 1);
            if (intent != null) {
                return intent;
            }
        }
        return null;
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
            if (!Launch.drawn(view)) {
                return;
            }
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
