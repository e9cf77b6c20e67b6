/*
 * End-to-end Robolectric tests that start the whole app against a local MailServer stub, with
 * PlatformAccountManagerShadow, and drive its screens through Launch helpers. Each flow ends on
 * SlideStackActivity showing mail: a second sign-in step answered in a WebView, the re-login
 * picker for accounts marked unauthorized, and a Smart Lock saved credential. Every test gets a
 * fresh server. tearDown stops the RequestArbiter's work first and the server after it.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;
import android.widget.EditText;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.pelraro.auth.webview.MailSecondStepFragment;
import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Accounts from the app's start: the second sign-in step, the re-login picker, Smart Lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AccountsFromStartTest {

    /**
     * Started anew for each test, so accounts, messages and config sections never carry over
     * between tests.
     */
    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must be running before pointApp, so the app's requests reach it from the
        // first screen on.
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
    }

    @After
    public void tearDown() {
        // the signed-in mailboxes' work stops, as at a sign-out, before the next test's app starts
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        // Stopped only after the arbiter's stop has returned or timed out after 10 seconds.
        server.stop();
    }

    /** The login screen from the start, "Other mail" chosen and the form sent. */
    private MailLoginActivity signIn(String login, String password) throws Exception {
        // Waits for the login screen the app lands on. The tap is asserted, so a missing "Other
        // mail" entry fails here, with describe() as the message.
        MailLoginActivity screen = (MailLoginActivity) Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        assertTrue(Launch.describe(screen), Launch.tap(screen.getWindow().getDecorView(), app.getString(R.string.email_service_other)));
        ((EditText) screen.findViewById(R.id.login_screen_login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // Only sends the form; callers await what the screen does next.
        screen.findViewById(R.id.login_screen_sign_in).performClick();
        return screen;
    }

    /**
     * The password was right but the service asks for a second step: its page shows; the
     * code sent to the phone typed there, the account signs in and the mail list opens.
     */
    @Test
    public void theSecondSignInStepOpensTheMailList() throws Exception {
        // With secondStep set, the stub asks this account for a code after the right password. The
        // code it sends is read back later with lastCode(phone).
        Mailbox.Account account = server.addAccount("two@example.test", "secret");
        account.secondStep = true;
        account.phone = "+7 900 555-00-01";
        // The inbox letter lets the test prove the mail list really loaded this account.
        server.addMessage(account.login, Mailbox.INBOX, "friend@example.test", "After the second step", "hi");
        MailLoginActivity login = signIn(account.login, "secret");

        // Waits for both the fragment and its view, because the view is cast to the WebView that
        // shows the step's page.
        assertTrue(Launch.describe(login), Launch.await(() -> login.findLoginFragment() instanceof MailSecondStepFragment
                && login.findLoginFragment().getView() != null));
        WebView page = (WebView) login.findLoginFragment().getView();
        String url = shadowOf(page).getLastLoadedUrl();
        // Fetches the page's URL directly; a 200 shows it points at a page the stub serves.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/auth/second_step").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the WebView.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // Form body carrying the login and the code the stub sent to the account's phone, as
            // the page would post them.
            out.write(("login=" + account.login + "&code=" + server.lastCode(account.phone)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // The WebView client gets the redirect target as if the page had navigated there; that is
        // how the app learns the step is done.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, post.getHeaderField("Location"));

        Activity list = Launch.awaitLeaving(login, MailLoginActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        assertTrue(Launch.describe(list), Launch.awaitContaining(list, "After the second step") != null);
    }

    /**
     * The session of a signed-in account ended (marked unauthorized, as the app marks it when
     * the server refuses its tokens): the login screen offers it in the picker; the picked one's
     * form signs it in again and the mail list opens.
     */
    @Test
    public void theLoginScreenOffersTheSignedOutAccounts() throws Exception {
        server.addAccount("ann@example.test", "secret");
        // ann signs in through the screens. bob is added through the SignedInApp helper, so two
        // accounts exist.
        Activity list = Launch.awaitLanding(Launch.signIn(Launch.start(app), "ann@example.test", "secret"), SlideStackActivity.class);
        com.my.mail.SignedInApp.signIn(app, server, "bob@example.test", "secret");
        for (String login : new String[] {"ann@example.test", "bob@example.test"}) {
            // Setting this user-data pair is how the test marks both sessions as ended.
            android.accounts.AccountManager.get(app).setUserData(new android.accounts.Account(login, Authenticator.ACCOUNT_TYPE),
                    "key_unauthorized", "value_unauthorized");
        }

        ((android.support.v4.widget.DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.LEFT, false);
        // A one-slot array, so the lambda can record the login activity once it is created.
        Activity[] login = {null};
        // A dynamic proxy stands in for every lifecycle callback. It keeps the last
        // MailLoginActivity seen in onActivityCreated and returns null, since every callback
        // method returns void.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    login[0] = "onActivityCreated".equals(method.getName()) && args[0] instanceof MailLoginActivity ? (Activity) args[0] : login[0];
                    return null;
                }));
        // Adding an account from the drawer opens the login screen, which in turn starts the
        // picker.
        list.findViewById(R.id.request_add_acc_btn).performClick();
        Activity pick = Launch.awaitLanding(list, AccountManagerPickerActivity.class);
        // The login screen started the picker for a result, with request code 3465.
        assertEquals(3465, shadowOf(login[0]).getNextStartedActivityForResult().requestCode);
        assertTrue(Launch.describe(pick), Launch.find(pick.getWindow().getDecorView(), "ann@example.test") != null);
        assertTrue(Launch.describe(pick), Launch.tap(pick.getWindow().getDecorView(), "bob@example.test"));
        // The picker's result is handed to the login activity by hand. The main looper is then
        // idled so the login screen handles it.
        shadowOf(login[0]).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The picked login fills the form's login field, so only the password is typed.
        assertEquals("bob@example.test", ((EditText) login[0].findViewById(R.id.login_screen_login)).getText().toString());
        ((EditText) login[0].findViewById(R.id.password)).setText("secret");
        login[0].findViewById(R.id.login_screen_sign_in).performClick();
        android.accounts.Account bob = new android.accounts.Account("bob@example.test", Authenticator.ACCOUNT_TYPE);
        // A successful sign-in removes the unauthorized mark from bob's account.
        assertTrue(Launch.await(() -> android.accounts.AccountManager.get(app).getUserData(bob, "key_unauthorized") == null));
        // Done only when the login screen is finishing and the current mailbox profile is bob's.
        assertTrue(Launch.await(() -> login[0].isFinishing() && "bob@example.test".equals(ru.pelraro.mailbox.content.impl.CommonDataManager
                .from(app).getMailboxContext().getProfile().getLogin())));
    }

    /**
     * Smart Lock holds a saved login and the configuration enables it: the login screen
     * offers it, and picked, it signs in with its saved password and the mail list opens.
     */
    @Test
    public void theLoginScreenOffersTheSmartLockLogin() throws Exception {
        server.addAccount("ann@example.test", "secret");
        // The auth_flow section turns on Smart Lock and the account-manager offer, the latter with
        // an empty domains list.
        server.setConfigSection("auth_flow", new org.json.JSONObject()
                .put("smartlock", new org.json.JSONObject().put("enable", true))
                .put("account_manager", new org.json.JSONObject().put("enable", true).put("domains", new org.json.JSONArray())));
        com.google.android.gms.common.api.GoogleApiClient client = new com.google.android.gms.common.api.GoogleApiClient.Builder(app)
                .addApi(com.google.android.gms.auth.api.Auth.CREDENTIALS_API).build();
        client.connect();
        // Saves the credential through the Credentials API; the login screen offers it below.
        com.google.android.gms.auth.api.Auth.CredentialsApi.save(client,
                new com.google.android.gms.auth.api.credentials.Credential.Builder("ann@example.test").setPassword("secret").build());
        // The configuration is loaded before the app starts, so the login screen sees Smart Lock
        // enabled.
        com.my.mail.SignedInApp.loadConfiguration(app);

        Activity login = Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        // Awaited because the saved login shows up on the screen only after the login screen has
        // started.
        assertTrue(Launch.describe(login), Launch.await(() -> Launch.find(login.getWindow().getDecorView(), "ann@example.test") != null));
        assertTrue(Launch.tap(login.getWindow().getDecorView(), "ann@example.test"));
        Activity list = Launch.awaitLeaving(login, MailLoginActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
    }
}
