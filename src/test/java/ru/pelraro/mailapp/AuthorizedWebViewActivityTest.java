/*
 * Checks that settings entries open pages in AuthorizedWebViewActivity for the signed-in account.
 * Before sign-in, the stub server's configuration names its own /security path as the security
 * page, and the configuration is loaded after sign-in. Each test reads the URL last loaded into
 * the web view through its Robolectric shadow. The security test also compares the session cookie
 * with the account's stored token. The payments and add-phone pages are checked against the URL
 * prefixes from resources and the account_login extra.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.settings.FromDrawer;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The security page from the settings, when the configuration names one: it opens in the app's
 * web view with the account's session cookie set and the platform parameters added; so do the
 * payments and add-phone pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AuthorizedWebViewActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        // Set before sign-in and before loadConfiguration, so the configuration the app loads
        // names the server's /security page.
        server.setConfigValue("security_settings_url", server.baseUrl() + "/security");
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        SignedInApp.loadConfiguration(app);
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theSecurityPageOpensWithTheAccountsSession() throws Exception {
        Activity page = FromDrawer.entry(app, "security_phone_settings");
        assertTrue(String.valueOf(page), page instanceof AuthorizedWebViewActivity);

        WebView web = (WebView) page.findViewById(R.id.authorized_web_view);
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The page is on the stub server's host and path, and its query carries an "mp" parameter.
        assertEquals(Uri.parse(server.baseUrl()).getAuthority(), loaded.getAuthority());
        assertEquals("/security", loaded.getPath());
        assertNotNull(loaded.getQueryParameter("mp"));

        // The account's default-type token from the account store must appear in the cookie for
        // the https main domain as Mpop=<token>.
        String mpop = Authenticator.getAccountStore(app).peekAuthToken(
                new Account("user@example.test", Authenticator.ACCOUNT_TYPE), AccountStore.DEFAULT_TOKEN_TYPE);
        String cookie = CookieManager.getInstance().getCookie("https://" + app.getString(R.string.main_domain));
        assertTrue(cookie, cookie.contains("Mpop=" + mpop));
    }

    /** The payments and add-phone entries open their pages through the account chooser, for the account. */
    @Test
    public void thePaymentsAndAddPhonePagesOpenFromTheSettings() throws Exception {
        // Each pair is a settings entry key and the URL prefix its page must start with, both read
        // from resources.
        for (String[] entry : new String[][] {{"payments", app.getString(R.string.add_documents_url)}, {"add_phone", app.getString(R.string.add_phone_url)}}) {
            // The entry first opens the account chooser. SignedInApp.next gives the page it leads
            // to, and the loop needs no click because only one account is signed in.
            Activity page = SignedInApp.next(FromDrawer.entry(app, entry[0]));
            assertTrue(String.valueOf(page), page instanceof AuthorizedWebViewActivity);
            String loaded = shadowOf((WebView) page.findViewById(R.id.authorized_web_view)).getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(entry[1]));
            // The page gets the chosen account's login in the "account_login" extra.
            assertEquals("user@example.test", page.getIntent().getStringExtra("account_login"));
        }
    }
}
