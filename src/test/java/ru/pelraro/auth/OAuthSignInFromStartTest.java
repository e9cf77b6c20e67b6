package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.auth.webview.OAuthWebViewFragment;
import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.OAuthProvider;
import ru.pelraro.ui.SlideStackActivity;

/**
 * From the app's start, the chooser's Gmail opens the provider's authorization page (the
 * OAuth strategy's settings); the provider sends the app back with a code, which the app exchanges
 * with the mail service (o/oauth2/token) for the account's tokens: the account is added as an
 * OAuth one of the provider's kind and the mail list shows its inbox. Outlook runs Gmail's strategy
 * (OAuthLoginProvider) with its own kind; Yahoo and Yandex have strategies and requests of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class OAuthSignInFromStartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount("olga@gmail.test", "secret");
        server.addMessage("olga@gmail.test", Mailbox.INBOX, "friend@example.test", "Letter to Olga", "for olga");
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void gmailSignsInWithTheProvidersCode() throws Exception {
        MailLoginActivity login = (MailLoginActivity) Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        signIn(login, "OAUTH", "olga@gmail.test", "Gmail");

        Activity list = Launch.awaitLeaving(login, MailLoginActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        assertNotNull(Launch.describe(list), Launch.awaitContaining(list, "Letter to Olga"));
    }

    /**
     * Outlook from the start, then Yahoo, Yandex and (with a Google account on the device, which
     * Gmail lists) Gmail added from the drawer: each signs in with its provider's code as an
     * account of its kind, and the mail list shows its inbox.
     */
    @Test
    public void theOtherProvidersSignInWithTheirCodes() throws Exception {
        String[][] providers = {{"OUTLOOK_OAUTH", "ann@outlook.test", "Outlook"}, {"YAHOO_OAUTH", "ann@yahoo.test", "Yahoo"},
                {"YANDEX_OAUTH", "ann@yandex.test", "Yandex"}, {"OAUTH", "ann@gmail.test", "Gmail", "ann@gmail.test"}};
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@gmail.test", "com.google"));
        Activity screen = Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        Activity list = null;
        for (String[] provider : providers) {
            server.addAccount(provider[1], "secret");
            server.addMessage(provider[1], Mailbox.INBOX, "friend@example.test", "Letter to " + provider[1], "hi");
            if (list != null) {
                ((DrawerLayout) list.findViewById(com.my.mail.R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
                list.findViewById(com.my.mail.R.id.request_add_acc_btn).performClick();
                screen = Launch.awaitLanding(list, MailLoginActivity.class);
            }
            Uri opened = signIn((MailLoginActivity) screen, provider[0], provider[1], Arrays.copyOfRange(provider, 2, provider.length));
            if (provider.length > 3) { // the device's account picked is the page's hint
                assertEquals(provider[1], opened.getQueryParameter("login_hint"));
            }
            list = list != null ? list : Launch.awaitLeaving(screen, MailLoginActivity.class);
            assertNotNull(Launch.describe(list), Launch.awaitContaining(list, "Letter to " + provider[1]));
        }
    }

    /**
     * Taps the texts on the login screen in turn, then signs the user in on the provider's page it
     * opened: the account is added as one of the kind with the tokens of the code's exchange.
     */
    private Uri signIn(MailLoginActivity login, String kind, String user, String... taps) throws Exception {
        for (String text : taps) {
            assertTrue(Launch.describe(login), Launch.await(() -> Launch.tap(login.getWindow().getDecorView(), text)));
        }
        assertTrue(Launch.describe(login), Launch.await(() -> login.findLoginFragment() instanceof OAuthWebViewFragment
                && login.findLoginFragment().getView() != null));

        WebView page = (WebView) login.findLoginFragment().getView();
        Uri opened = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(server.authority(), opened.getAuthority());
        assertEquals(app.getString(com.my.mail.R.string.oauth_client_id), opened.getQueryParameter("client_id"));
        String back = new OAuthProvider(server).signIn(opened.toString(), user);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));

        Account account = new Account(user, Authenticator.ACCOUNT_TYPE);
        assertTrue(kind, Launch.await(() -> kind.equals(AccountManager.get(app).getUserData(account, "type"))));
        MailServer.Request exchange = server.lastRequest("/o/oauth2/token");
        assertEquals("authorization_code", exchange.param("grant_type"));
        assertEquals(Uri.parse(back).getQueryParameter("code"), exchange.param("code"));
        return opened;
    }

    @Test
    public void aCodeTheServiceRefusesShowsTheErrorAndAddsNothing() throws Exception {
        refusedIsToldAndAddsNothing("olga@gmail.test", "not-a-code");
        assertEquals("not-a-code", server.lastRequest("/o/oauth2/token").param("code"));
    }

    /** The provider sends back its error (a user it does not sign in): no code is exchanged. */
    @Test
    public void theProvidersErrorIsToldAndAddsNothing() throws Exception {
        refusedIsToldAndAddsNothing("stranger@gmail.test", null);
        assertNull(server.lastRequest("/o/oauth2/token"));
    }

    /** Gmail's page sends the user back (with the code given in place of its own): told, page closed. */
    private void refusedIsToldAndAddsNothing(String user, String code) throws Exception {
        MailLoginActivity login = (MailLoginActivity) Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        assertTrue(Launch.tap(login.getWindow().getDecorView(), "Gmail"));
        assertTrue(Launch.await(() -> login.findLoginFragment() instanceof OAuthWebViewFragment
                && login.findLoginFragment().getView() != null));
        WebView page = (WebView) login.findLoginFragment().getView();
        Uri back = Uri.parse(new OAuthProvider(server).signIn(shadowOf(page).getLastLoadedUrl(), user));
        if (code != null) {
            back = back.buildUpon().clearQuery().appendQueryParameter("code", code).build();
        }

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back.toString()));

        String error = app.getString(com.my.mail.R.string.oauth_auth_error);
        assertTrue(Launch.describe(login), Launch.await(() -> org.robolectric.shadows.ShadowToast.showedToast(error)));
        assertTrue(Launch.await(() -> !(login.findLoginFragment() instanceof OAuthWebViewFragment)));
        assertEquals(0, AccountManager.get(app).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
    }
}
