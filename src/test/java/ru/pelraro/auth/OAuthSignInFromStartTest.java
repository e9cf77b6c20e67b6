package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;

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
 * J06: from the app's start, the chooser's Gmail opens the provider's authorization page (the
 * OAuth strategy's settings); the provider sends the app back with a code, which the app exchanges
 * with the mail service (o/oauth2/token) for the account's tokens: the account is added as an
 * OAuth one and the mail list shows its inbox.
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
        server.stop();
    }

    @Test
    public void gmailSignsInWithTheProvidersCode() throws Exception {
        signsInWithTheProvidersCode("Gmail", "OAUTH");
    }

    @Test
    public void outlookSignsInWithTheProvidersCode() throws Exception {
        signsInWithTheProvidersCode("Outlook", "OUTLOOK_OAUTH");
    }

    @Test
    public void yahooSignsInWithTheProvidersCode() throws Exception {
        signsInWithTheProvidersCode("Yahoo", "YAHOO_OAUTH");
    }

    @Test
    public void yandexSignsInWithTheProvidersCode() throws Exception {
        signsInWithTheProvidersCode("Yandex", "YANDEX_OAUTH");
    }

    private void signsInWithTheProvidersCode(String service, String type) throws Exception {
        MailLoginActivity login = (MailLoginActivity) Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        assertTrue(Launch.describe(login), Launch.tap(login.getWindow().getDecorView(), service));
        assertTrue(Launch.describe(login), Launch.await(() -> login.findLoginFragment() instanceof OAuthWebViewFragment
                && login.findLoginFragment().getView() != null));

        WebView page = (WebView) login.findLoginFragment().getView();
        Uri opened = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(server.authority(), opened.getAuthority());
        assertEquals(app.getString(com.my.mail.R.string.oauth_client_id), opened.getQueryParameter("client_id"));
        String back = new OAuthProvider(server).signIn(opened.toString(), "olga@gmail.test");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));

        Activity list = Launch.awaitLeaving(login, MailLoginActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        assertNotNull(Launch.describe(list), Launch.awaitContaining(list, "Letter to Olga"));
        Account account = new Account("olga@gmail.test", Authenticator.ACCOUNT_TYPE);
        assertEquals(type, AccountManager.get(app).getUserData(account, "type"));
        MailServer.Request exchange = server.lastRequest("/o/oauth2/token");
        assertEquals("authorization_code", exchange.param("grant_type"));
        assertEquals(Uri.parse(back).getQueryParameter("code"), exchange.param("code"));
    }

    @Test
    public void aCodeTheServiceRefusesShowsTheErrorAndAddsNothing() throws Exception {
        MailLoginActivity login = (MailLoginActivity) Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        assertTrue(Launch.tap(login.getWindow().getDecorView(), "Gmail"));
        assertTrue(Launch.await(() -> login.findLoginFragment() instanceof OAuthWebViewFragment
                && login.findLoginFragment().getView() != null));
        WebView page = (WebView) login.findLoginFragment().getView();
        String back = Uri.parse(new OAuthProvider(server).signIn(shadowOf(page).getLastLoadedUrl(), "olga@gmail.test"))
                .buildUpon().clearQuery().appendQueryParameter("code", "not-a-code").build().toString();

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));

        String error = app.getString(com.my.mail.R.string.oauth_auth_error);
        assertTrue(Launch.describe(login), Launch.await(() -> org.robolectric.shadows.ShadowToast.showedToast(error)));
        assertTrue(Launch.await(() -> !(login.findLoginFragment() instanceof OAuthWebViewFragment)));
        assertEquals(0, AccountManager.get(app).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        assertEquals("not-a-code", server.lastRequest("/o/oauth2/token").param("code"));
    }
}
