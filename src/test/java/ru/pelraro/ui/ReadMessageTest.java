package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import com.my.mail.PlatformAccountManagerShadow;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * Reading a message: the list opens the read screen for a message of the signed-in account, and
 * the screen shows what the stand-in server holds for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ReadMessageTest {

    public static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        signIn(app, server.addAccount(LOGIN, "secret"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The account as the sign-in adds it, made the current one. */
    public static void signIn(Application app, Mailbox.Account serverAccount) {
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, "secret")
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute();
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, serverAccount.mpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", serverAccount.mpopToken());
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                serverAccount.accessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", serverAccount.refreshToken());
        CommonDataManager.from(app).setAccount(new MailboxProfile(LOGIN));
    }

    /** The intent a click on the message in the list starts. */
    static Intent listClick(Application app, Mailbox.Message stored) {
        MailMessage item = new MailMessage();
        item.setId(stored.id);
        item.setMailThreadId(stored.threadId);
        item.setAccountName(LOGIN);
        item.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        item.setFrom(stored.from);
        item.setTo(LOGIN);
        item.setSubject(stored.subject);
        item.setUnread(true);
        item.setDate(new Date());
        return new MailViewFragment.MailMessageHeaderInfo(item).getViewActivityIntent(app);
    }

    @Test
    public void anHtmlMessageShowsItsText() throws Exception {
        Mailbox.Message stored = server.addMessage(LOGIN, MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test",
                "Newsletter", "");
        stored.html = "<html><body><p>Hello <b>there</b></p><p>See the <a href=\"https://example.test/news\">news</a></p></body></html>";

        Activity read = open(app, stored);

        String screen = shown(read);
        assertTrue(screen, screen.contains("Hello there"));
        installBrowser(false);
        TextView body = findText(read.getWindow().getDecorView(), "Hello there");
        Spanned text = (Spanned) body.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(body);
        assertEquals("https://example.test/news", shadowOf(read).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMessageTheServerNoLongerHasShowsNoBodyAndCannotBeRepliedTo() throws Exception {
        Mailbox.Message gone = new Mailbox.Message("424242");
        gone.from = "friend@example.test";
        gone.subject = "Gone";
        gone.text = "Never delivered";

        Activity read = open(app, gone);

        String screen = shown(read);
        assertTrue(screen, screen.contains("Gone"));
        assertFalse(screen, screen.contains("Never delivered"));
        assertFalse(((ReadActivity) read).getFloatingMenu().getMainButton().isEnabled());
    }

    @Test
    public void aLinkInTheBodyOpensTheBrowserOnItsAddress() throws Exception {
        installBrowser(false);

        Intent opened = tapLinkInBody("Book at https://example.test/tickets?day=friday today");

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.test/tickets?day=friday", opened.getDataString());
        assertFalse(opened.hasExtra(CUSTOM_TABS_SESSION));
    }

    @Test
    public void aLinkOpensInACustomTabOfABrowserThatOffersThem() throws Exception {
        installBrowser(true);

        Intent opened = tapLinkInBody("Book at https://example.test/tickets today");

        assertEquals("https://example.test/tickets", opened.getDataString());
        assertEquals(BROWSER.getPackageName(), opened.getPackage());
        assertTrue(opened.hasExtra(CUSTOM_TABS_SESSION));
    }

    @Test
    public void aLinkOpensInTheBrowserItselfWhenTheUserChoseSo() throws Exception {
        installBrowser(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_key_open_links_in_browser", true).commit();

        Intent opened = tapLinkInBody("Book at https://example.test/tickets today");

        assertEquals("https://example.test/tickets", opened.getDataString());
        assertFalse(opened.hasExtra(CUSTOM_TABS_SESSION));
    }

    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browser");
    private static final String CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /** A browser app for web addresses; it may offer Custom Tabs (their service). */
    private void installBrowser(boolean customTabs) {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(BROWSER, web);
        if (customTabs) {
            ComponentName service = new ComponentName(BROWSER.getPackageName(), "org.example.browser.TabsService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    /** Opens a message with the body, taps the link in it and gives what the app started. */
    private Intent tapLinkInBody(String body) throws Exception {
        Mailbox.Message stored = server.addMessage(LOGIN, MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test",
                "Tickets", body);
        Activity read = open(app, stored);
        TextView shown = findText(read.getWindow().getDecorView(), "Book at");
        Spanned text = (Spanned) shown.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(shown);
        return shadowOf(read).getNextStartedActivity();
    }

    private static TextView findText(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The read screen opened by a click on the message in the list, once it has loaded. */
    public static Activity open(Application app, Mailbox.Message stored) throws Exception {
        Intent intent = listClick(app, stored);
        Activity read = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        return read;
    }

    /** Lets the app's background work and the main thread's answers to it run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The texts the screen shows. */
    public static String shown(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            if (com.my.mail.Launch.drawn(view)) {
                out.append('\n').append(((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void openingAMessageFromTheListShowsItAndItsMenuForwardsIt() throws Exception {
        Mailbox.Message stored = server.addMessage(LOGIN, MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test",
                "Lunch on Friday", "See you at noon");
        Activity read = open(app, stored);
        String screen = shown(read);
        assertTrue(screen, screen.contains("Lunch on Friday"));
        assertTrue(screen, screen.contains("See you at noon"));
        assertTrue(screen, screen.contains("friend@example.test"));

        assertTrue(((ReadActivity) read).getFloatingMenu().getMainButton().isEnabled());
        ((ReadActivity) read).getFloatingMenu().getForwardButton().performClick();
        Intent forward = shadowOf(read).getNextStartedActivity();
        assertEquals(app.getString(com.my.mail.R.string.action_forward), forward.getAction());
    }
}
