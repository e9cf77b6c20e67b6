/*
 * Robolectric tests of reading a letter. Each test stores a message on the server held by
 * SignedInApp, at times with a file, configuration values or suggested replies, then opens it
 * through read and checks the read screen, its web view, its menus or what it starts. read waits
 * for the subject in the list, taps it, follows to the ReadActivity and waits until its
 * MailViewFragment is RENDERED, so callers see a loaded body. Sending tests hand the started
 * SendMailService intent to a Robolectric-built service and then wait for the letter in a server
 * mailbox. Everything stored on the server or set in the configuration has to be in place before
 * read is called.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.stub.server.Mailbox;

/**
 * Reading a message: signed in, the user taps it in the inbox list, and the read screen shows
 * what the stand-in server holds for it, its body in the message web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ReadMessageTest {

    /**
     * Signed-in app from this file's imported SignedInApp: it carries the server as app.server and
     * the Application as app.app; tearDown calls its stop after each test.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The read screen of the letter tapped in the inbox list, once it has shown the letter. */
    public static ReadActivity read(SignedInApp app, String subject) throws Exception {
        // Reads from the list that app.open gives.
        return read(app, app.open(), subject);
    }

    /** The read screen of the letter tapped in the list, once it has shown the letter. */
    public static ReadActivity read(SignedInApp app, SlideStackActivity list, String subject) throws Exception {
        // Waits for the subject's row; the check below retries once with a pull when the row is
        // still missing.
        SignedInApp.awaitShown(list, subject);
        if (SignedInApp.find(list, subject) == null) {
            // at times (after other tests of the JVM) the list's first load shows nothing: the user pulls it
            SignedInApp.pull(list);
            SignedInApp.awaitShown(list, subject);
        }
        SignedInApp.tap(list, subject);
        // Follows the activity the tap started, so the test holds a running screen; if something
        // other than a ReadActivity opened, the assertion message describes it.
        Activity read = Launch.follow(app.app, list);
        assertTrue(Launch.describe(read), read instanceof ReadActivity);
        ReadActivity reader = (ReadActivity) read;
        // Waiting for RENDERED, not just for the fragment to exist, means the body's data has
        // already been handed to the web view when callers inspect it.
        SignedInApp.await(read, () -> reader.getMailViewFragment() != null
                && reader.getMailViewFragment().getState() == MailViewFragment.State.RENDERED);
        return reader;
    }

    /** The web view the read screen shows the letter's body in. */
    public static WebView body(ReadActivity read) {
        // Needs a rendered fragment, which read guarantees; without one, the fragment or its view
        // can be absent.
        return (WebView) read.getMailViewFragment().getView().findViewById(R.id.web_view);
    }

    /** A personal letter offers no Unsubscribe, though the configuration allows it. */
    @Test
    public void aPersonalLetterOffersNoUnsubscribe() throws Exception {
        // The value has to be on the server before loadConfiguration runs for the app to pick it
        // up.
        app.server.setConfigValue("unsubscribe_enabled", true);
        SignedInApp.loadConfiguration(app.app);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
        ReadActivity read = read(app, "Lunch on Friday");
        // The menu item exists but stays hidden for a letter from a person, despite the flag set
        // above.
        assertFalse(shadowOf(read).getOptionsMenu().findItem(R.id.mailview_action_unsubscribe).isVisible());
    }

    /** The date and the html of the letter; a link tapped in it opens the browser on its address. */
    @Test
    public void anHtmlLetterShowsItsDateAndItsHtmlWhoseLinksOpen() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "harbour@example.test",
                "Harbour bulletin", "");
        // The stored message is changed after addMessage but before read, so its html and date are
        // what the app gets when it opens the letter.
        stored.html = "<html><body><p>Ships <b>in</b> port</p><p>See the <a href=\"https://example.test/news\">news</a></p></body></html>";
        // Seconds since the epoch; it is multiplied by 1000 below because DateUtils takes
        // milliseconds.
        stored.date = 1772706600L;
        // A browser without Custom Tabs, so the link opens as a plain view intent with no session
        // extra.
        installBrowser(false);

        ReadActivity read = read(app, "Harbour bulletin");

        WebView body = body(read);
        // pageText gives the rendered text without tags, so the bold word reads inline; the raw
        // data check below shows that the tag itself reached the web view.
        assertTrue(Launch.pageText(body), Launch.pageText(body).contains("Ships in port"));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>in</b>"));
        // The expected date as DateUtils renders it with date, year and time, in the test's locale
        // and time zone.
        String date = DateUtils.formatDateTime(app.app, stored.date * 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        assertTrue(SignedInApp.describe(read), SignedInApp.shown(read).contains(date));

        // true means the app handles the link itself instead of letting the web view navigate; the
        // intent it starts is read next.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://example.test/news"));
        Intent opened = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.test/news", opened.getDataString());
        assertFalse(opened.hasExtra(CUSTOM_TABS_SESSION));
    }

    /** A letter whose html carries its own script shows without it; the read screen's own script stays. */
    @Test
    public void anHtmlLetterShowsWithoutTheScriptItCarries() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "shop@example.test", "Spring sale", "");
        stored.html = "<html><body><p>All shoes half price</p><script>var opened = true;</script></body></html>";
        ReadActivity read = read(app, "Spring sale");

        // The raw html handed to the web view keeps the letter's text and the read screen's
        // MessageRenderJsBridge.onContentHeight call, while the letter's own script body is gone.
        String page = shadowOf(body(read)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("All shoes half price") && page.contains("MessageRenderJsBridge.onContentHeight"));
        assertFalse(page, page.contains("var opened"));
    }

    /** The form of an html letter; where the configuration forbids forms, its submit is stopped and the app says so. */
    @Test
    public void aFormOfAnHtmlLetterIsStoppedWhereTheConfigurationForbidsForms() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "survey@example.test", "Survey", "");
        stored.html = "<html><body><form action=\"https://example.test/vote\"><input name=\"q\"><input type=\"submit\"></form></body></html>";
        // Forms are switched off on the server and loaded into the app, both before the letter is
        // read.
        app.server.setConfigValue("submit_form_enabled", false);
        SignedInApp.loadConfiguration(app.app);
        ReadActivity read = read(app, "Survey");

        WebView body = body(read);
        String page = shadowOf(body).getLastLoadDataWithBaseURL().data;
        // The form stays in the page, and the page carries a check against
        // SubmitHandlerJsBridge.isSubmitFormEnabled().
        assertTrue(page, page.contains("<form") && page.contains("SubmitHandlerJsBridge.isSubmitFormEnabled()"));
        // the page's submit handler asks the bridge and, told no, stops the submit and tells the app
        ru.pelraro.fragments.mailbox.SubmitHandlerJsBridge bridge = (ru.pelraro.fragments.mailbox.SubmitHandlerJsBridge)
                shadowOf(body).getJavascriptInterface(ru.pelraro.fragments.mailbox.SubmitHandlerJsBridge.JS_CLASS_NAME);
        // The bridge is the object the web view exposes under JS_CLASS_NAME; the test calls it as
        // the page script would, first asking and then reporting the stopped submit.
        assertFalse(bridge.isSubmitFormEnabled());
        bridge.onFormSubmitPrevented();
        // The dialog can appear later, so the test waits for it before reading its text.
        SignedInApp.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(Launch.findContaining(dialog.getWindow().getDecorView(), "cannot submit this form") != null);
    }

    @Test
    public void aLinkInATextLetterOpensInACustomTabOfABrowserThatOffersThem() throws Exception {
        // This browser also offers a Custom Tabs service, which leads the app to open the link in
        // a tab of it.
        installBrowser(true);

        Intent opened = tapLinkInBody("https://example.test/tickets");

        assertEquals("https://example.test/tickets", opened.getDataString());
        // A Custom Tabs launch targets the browser's package and carries the session extra.
        assertEquals(BROWSER.getPackageName(), opened.getPackage());
        assertTrue(opened.hasExtra(CUSTOM_TABS_SESSION));
    }

    @Test
    public void aLinkOpensInTheBrowserItselfWhenTheUserChoseSo() throws Exception {
        installBrowser(true);
        // commit writes synchronously, so the choice is in place before the link is tapped.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                .putBoolean("prefs_key_open_links_in_browser", true).commit();

        Intent opened = tapLinkInBody("https://example.test/tickets");

        assertEquals("https://example.test/tickets", opened.getDataString());
        // With the preference on, the link goes to the browser as a plain view intent, even though
        // tabs are offered.
        assertFalse(opened.hasExtra(CUSTOM_TABS_SESSION));
    }

    @Test
    public void aLetterOpenedFromTheListShowsItAndItsMenuForwardsIt() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "See you at noon");

        ReadActivity read = read(app, "Lunch on Friday");

        String screen = SignedInApp.describe(read);
        assertTrue(screen, screen.contains("See you at noon"));
        assertTrue(screen, screen.contains("friend@example.test"));
        // The floating menu's main button has to be enabled once the letter is shown.
        assertTrue(read.getFloatingMenu().getMainButton().isEnabled());
        read.getFloatingMenu().getForwardButton().performClick();
        Intent forward = shadowOf(read).getNextStartedActivity();
        // The compose intent's action is the text of the action_forward string resource, which is
        // what marks it as a forward.
        assertEquals(app.app.getString(R.string.action_forward), forward.getAction());
    }

    /** The menu opened by a long press on its main button draws its small buttons, each with its word; they reply to the sender and forward. */
    @Test
    public void theOpenedMenusSmallButtonsShowTheirWordAndReplyAndForward() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "See you at noon");
        ReadActivity read = read(app, "Lunch on Friday");
        ru.pelraro.fragments.mailbox.FloatingMenuFragment menu = read.getFloatingMenu();
        // Each pass opens the menu again by long press, checks one small button and taps it.
        for (android.widget.ImageButton small : new android.widget.ImageButton[] {menu.getReplyButton(), menu.getForwardButton()}) {
            menu.getMainButton().performLongClick();
            // Waits until the small button sits wholly above the main button, where it is once the
            // menu has opened out.
            SignedInApp.await(read, () -> small.getBottom() <= menu.getMainButton().getTop());
            android.graphics.drawable.Drawable word = small.getDrawable();
            // A drawn word is wide: for example 120 by 40 passes, while a 48 by 48 icon fails.
            assertTrue("a word, not a square", word.getIntrinsicWidth() > 2 * word.getIntrinsicHeight());
            SignedInApp.tapDrawn(read, small);
            Intent started = shadowOf(read).getNextStartedActivity();
            // The action and the reply_all flag are joined into one string so a single assert
            // checks both, for example the reply text followed by false; neither button may reply
            // to all.
            assertEquals(app.app.getString(small == menu.getReplyButton() ? R.string.action_reply : R.string.action_forward) + false,
                    started.getAction() + started.getBooleanExtra("reply_all", false));
        }
    }

    /** The read screen's menu redirects the letter as it is, with its file, to a new recipient. */
    @Test
    public void aLetterIsRedirectedFromTheReadScreensMenu() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Concert tickets", "Row 5, seats 1 and 2");
        // Adds the file and the recipient's account, then opens the letter.
        ReadActivity read = readWithFile(stored, "seats.txt", "Row 5");

        assertTrue(shadowOf(read).getOptionsMenu().findItem(R.id.mailview_action_redirect).isVisible());
        assertTrue(shadowOf(read).clickMenuItem(R.id.mailview_action_redirect));
        // The screen the redirect menu item started.
        Activity redirect = SignedInApp.next(read);
        assertEquals(ru.pelraro.ui.writemail.RedirectMailActivity.class, redirect.getClass());
        // Waits until the redirect screen has filled in the letter before the address is typed.
        SignedInApp.await(redirect, () -> Launch.describe(redirect).contains("Concert tickets"));
        Mailbox.Message got = sendToSister(redirect);
        // Exactly one letter reached the new recipient.
        assertEquals(1, app.server.mailbox().account("sister@example.test").inFolder(Mailbox.INBOX).size());
        assertEquals("Concert tickets", got.subject);
        // Redirect keeps the subject and text unchanged, unlike forwarding, where the subject
        // gains the Fwd: prefix.
        assertEquals(stored.text, got.text);
        assertEquals("Row 5", got.attachments.get(0).text());
    }

    /** On the redirect screen the user enters the new recipient: the address field takes input. */
    @Test
    public void theRedirectScreensAddressFieldTakesTheNewRecipient() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Minutes", "Of the meeting");
        ReadActivity read = read(app, "Minutes");
        assertTrue(shadowOf(read).clickMenuItem(R.id.mailview_action_redirect));
        Activity redirect = SignedInApp.next(read);
        SignedInApp.await(redirect, () -> Launch.describe(redirect).contains("Minutes"));
        // The To field's inner text view has to be enabled for the user to enter the recipient.
        assertTrue(((ru.pelraro.fragments.mailbox.newmail.CompoundLetterView) redirect.findViewById(R.id.to))
                .getAutoCompleteView().isEnabled());
    }

    /**
     * Attaches a text file, its bytes in the platform default charset, and creates the recipient's
     * account so delivery has a mailbox; both happen before read opens the letter.
     */
    private ReadActivity readWithFile(Mailbox.Message stored, String name, String content) throws Exception {
        app.server.addAttachment(stored, name, "text/plain", content.getBytes());
        app.server.addAccount("sister@example.test", "secret3");
        return read(app, stored.subject);
    }

    /** Sends the letter on the compose screen to sister@example.test and returns it as she gets it. */
    private Mailbox.Message sendToSister(Activity compose) throws Exception {
        ((ru.pelraro.fragments.mailbox.newmail.CompoundLetterView) compose.findViewById(R.id.to))
                .getAutoCompleteView().setText("sister@example.test");
        // Sending only starts SendMailService; Robolectric does not run started services, so the
        // test waits for that intent and runs the service with it.
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        Intent send = ru.pelraro.ui.writemail.SignedInApp.awaitStartedService(app.app,
                ru.pelraro.mailapp.service.sendmessage.SendMailService.class);
        // Creates the service and delivers the intent once, with flags 0 and start id 1.
        org.robolectric.Robolectric.buildService(ru.pelraro.mailapp.service.sendmessage.SendMailService.class, send)
                .create().startCommand(0, 1);
        Mailbox.Account sister = app.server.mailbox().account("sister@example.test");
        // Waits until the letter is in her inbox, then returns the first one there.
        SignedInApp.await(() -> !sister.inFolder(Mailbox.INBOX).isEmpty());
        return sister.inFolder(Mailbox.INBOX).get(0);
    }

    /** A letter with a file forwarded from the read screen's floating menu reaches the recipient with its file. */
    @Test
    public void aLetterWithAFileIsForwardedFromTheFloatingMenu() throws Exception {
        ReadActivity read = readWithFile(app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Recipe", "The cake, as promised"), "plum-cake.txt", "Plums, flour, butter");

        read.getFloatingMenu().getForwardButton().performClick();
        Activity forward = SignedInApp.next(read);
        // Waits until the compose screen lists the one attached file before sending, so the send
        // includes it.
        SignedInApp.await(forward, () -> Launch.describe(forward).contains("1 attachment"));
        Mailbox.Message got = sendToSister(forward);
        // Forwarding prefixes the subject and keeps the file's name and text.
        assertEquals("Fwd: Recipe", got.subject);
        assertEquals("plum-cake.txt", got.attachments.get(0).name);
        assertEquals("Plums, flour, butter", got.attachments.get(0).text());
    }

    /** Where the configuration allows smart replies, a suggested answer tapped under the letter is sent as its reply. */
    @Test
    public void aSuggestedAnswerTappedOnTheReadScreenIsSentAsTheReply() throws Exception {
        // Smart replies are switched on through the configuration, and the suggestions are stored
        // on the message, before the letter is read.
        app.server.setConfigValue("smart_reply_enabled", true);
        SignedInApp.loadConfiguration(app.app);
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Dinner tonight", "Shall we meet at eight?");
        stored.smartReplies.add("Eight is fine");
        stored.smartReplies.add("Sorry, I can't");
        ReadActivity read = read(app, "Dinner tonight");

        // Waits for the suggestion to show under the letter and taps it.
        Launch.awaitContaining(read, "Eight is fine").performClick();
        Activity reply = SignedInApp.next(read);
        assertEquals(ru.pelraro.ui.writemail.ReplyMailActivity.class, reply.getClass());
        android.widget.EditText body = reply.findViewById(R.id.mailbox_create_new_body);
        // The reply screen puts the tapped suggestion at the start of its body.
        SignedInApp.await(reply, () -> body.getText().toString().startsWith("Eight is fine"));
        shadowOf(reply).clickMenuItem(R.id.toolbar_action_send);
        // The same hand-run of SendMailService as in sendToSister.
        Intent send = ru.pelraro.ui.writemail.SignedInApp.awaitStartedService(app.app,
                ru.pelraro.mailapp.service.sendmessage.SendMailService.class);
        org.robolectric.Robolectric.buildService(ru.pelraro.mailapp.service.sendmessage.SendMailService.class, send)
                .create().startCommand(0, 1);

        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        // The sent copy lands in the account's sent folder; exactly one is expected.
        SignedInApp.await(() -> !account.sent().isEmpty());
        assertEquals(1, account.sent().size());
        Mailbox.Message sent = account.sent().get(0);
        // Text and html are checked together, so the words may be in either part.
        assertTrue(sent.text + sent.html, (sent.text + sent.html).contains("Eight is fine"));
        assertEquals("Re: Dinner tonight", sent.subject);
        assertTrue(sent.to.toString(), sent.to.contains("friend@example.test"));
    }

    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browser");
    /**
     * The intent extra key of the Custom Tabs support library; its presence marks a launch as a
     * Custom Tab.
     */
    private static final String CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /** A browser app for web addresses; it may offer Custom Tabs (their service). */
    private void installBrowser(boolean customTabs) {
        // A view filter for https with the default category, so link intents resolve to BROWSER.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(BROWSER, web);
        if (customTabs) {
            // The service answers the action that Custom Tabs clients query for when looking for a
            // browser that supports tabs.
            ComponentName service = new ComponentName(BROWSER.getPackageName(), "org.example.browser.TabsService");
            shadowOf(app.app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.app.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    /** Opens a text letter with the address in it, taps the link and gives what the app started. */
    private Intent tapLinkInBody(String url) throws Exception {
        // A text letter whose body holds the address as plain text.
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Tickets", "Book at " + url + " today");
        ReadActivity read = read(app, "Tickets");
        WebView body = body(read);
        // The app has to turn the plain address into a link in the html it loads.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data, shadowOf(body).getLastLoadDataWithBaseURL().data
                .contains("<a href=\"" + url + "\">"));
        // The return value is not checked here; only the started intent is examined.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, url);
        return shadowOf(read).getNextStartedActivity();
    }
}
