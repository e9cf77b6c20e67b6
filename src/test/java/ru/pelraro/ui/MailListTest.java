/*
 * Checks the mail list the signed-in app opens on against the stub server's mailbox. It covers the
 * order of messages, the folder drawer, threads switched off in settings, pull to refresh and
 * paging. Each test serves a signed-in app before and stops it after, and adds messages on the
 * server. It then opens the list and polls the screen text through SignedInApp until the expected
 * subjects appear. Where order matters, subjects end in news, so the news helper can pick them out
 * of everything else the screen shows.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.stub.server.Mailbox;

/**
 * The mail list the app lands on once signed in shows the folder's messages the server
 * holds, newest first; the folder drawer lists the server's folders and opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class MailListTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A message arriving now; the server gives later arrivals later ids and dates. */
    private void arrive(long folder, String subject) {
        // The body is text of plus the subject, so a shown body also ends like its subject; news
        // relies on that prefix to drop bodies.
        app.server.addMessage(SignedInApp.LOGIN, folder, "friend@example.test", subject, "text of " + subject);
    }

    /** The subjects of the news listed, in screen order. */
    private static List<Object> news(SlideStackActivity list) {
        // Keeps texts that end in a space and news but drops those that start with text; for
        // example, text of Older news is dropped while Re: Older news stays.
        return Arrays.asList(SignedInApp.shown(list).stream().filter(t -> t.endsWith(" news") && !t.startsWith("text")).toArray());
    }

    @Test
    public void inboxListsServerMessagesNewestFirstAndDrawerOpensFolder() throws Exception {
        // addFolder returns the new folder, whose id puts the ticket letter outside the inbox.
        long travel = app.server.mailbox().account(SignedInApp.LOGIN).addFolder("Travel", -1, null).id;
        arrive(Mailbox.INBOX, "Oldest news");
        arrive(travel, "Flight tickets");
        arrive(Mailbox.INBOX, "Middle news");
        arrive(Mailbox.INBOX, "Newest news");

        SlideStackActivity list = app.open();
        // The oldest subject is expected last, so the test waits for it before reading the order
        // shown.
        SignedInApp.awaitShown(list, "Oldest news");
        List<String> shown = SignedInApp.shown(list);
        assertEquals(shown.toString(), Arrays.asList("Newest news", "Middle news", "Oldest news"),
                Arrays.asList(shown.stream().filter(t -> t.endsWith(" news") && !t.startsWith("text")).toArray()));
        // The Travel letter arrived between inbox letters, so its absence shows the list is
        // filtered by folder, not by arrival.
        assertFalse(shown.contains("Flight tickets"));

        SignedInApp.openDrawer(list);
        // The Travel entry appearing in the drawer shows the server's folders were loaded into it.
        String drawer = SignedInApp.awaitShown(list, "Travel");
        assertTrue(drawer, drawer.contains("Inbox"));
        SignedInApp.tap(list, "Travel");
        String travelList = SignedInApp.awaitShown(list, "Flight tickets");
        assertTrue(travelList, travelList.contains("Flight tickets"));
        // An inbox subject missing after the tap shows the list switched folders rather than
        // adding one folder's letters to the other's.
        assertFalse(travelList, travelList.contains("Newest news"));
    }

    /**
     * Threads turned off on the threads screen (drawer, settings, threads) are off on the server
     * (its threads helper) and in the list, which then shows each message, newest first.
     */
    @Test
    public void withThreadsOffTheInboxListsTheMessages() throws Exception {
        arrive(Mailbox.INBOX, "Older news");
        // The Re: subject answers Older news, so while threads are on the two form one
        // conversation.
        arrive(Mailbox.INBOX, "Re: Older news");
        arrive(Mailbox.INBOX, "Newer news");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Re: Older news");
        // Background loading is allowed to finish, so the row check below sees the final list.
        app.awaitIdle();
        // threads on (the default): the conversation is one row
        assertFalse(SignedInApp.describe(list), SignedInApp.shown(list).contains("Older news"));

        list.findViewById(com.my.mail.R.id.open_settings_screen_btn).performClick();
        // next returns the activity started by the last action, here the settings screen opened by
        // the list's button.
        android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity) SignedInApp.next(list);
        SignedInApp.tapPreference(settings, "prefs_threads");
        android.preference.PreferenceActivity threads = (android.preference.PreferenceActivity) SignedInApp.next(settings);
        // The threads switch is keyed per login, so the key is built from the signed-in login.
        SignedInApp.tapPreference(threads, ru.pelraro.fragments.settings.ThreadPreferenceActivity.threadsPrefKeyForLogin(SignedInApp.LOGIN));
        // The switch is confirmed on the server's account before the screens are closed.
        assertTrue(SignedInApp.await(() -> !app.server.mailbox().account(SignedInApp.LOGIN).threadsEnabled()));
        threads.finish();
        settings.finish();

        List<Object> messages = Arrays.asList("Newer news", "Re: Older news", "Older news");
        // The wait's outcome is not asserted; the assertEquals after it reports the list's
        // description when the order differs.
        SignedInApp.await(list, () -> news(list).equals(messages));
        assertEquals(SignedInApp.describe(list), messages, news(list));
    }

    @Test
    public void pullToRefreshShowsNewMail() throws Exception {
        arrive(Mailbox.INBOX, "Before sign in");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Before sign in");
        arrive(Mailbox.INBOX, "After sign in");

        SignedInApp.pull(list);
        // Both subjects must be present before their positions are compared.
        SignedInApp.await(list, () -> SignedInApp.shown(list).containsAll(Arrays.asList("After sign in", "Before sign in")));
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.contains("After sign in"));
        // A lower index means higher on screen, so the newer letter must come before the older
        // one.
        assertTrue(shown.toString(), shown.indexOf("After sign in") < shown.indexOf("Before sign in"));
    }

    /**
     * Leaving the list for another screen saves its state; the pages loaded stay loaded, so a pull
     * on return lists them all with the new mail.
     */
    @Test
    public void scrollingToTheEndLoadsTheNextPageWhichStaysAfterTheListSavedItsState() throws Exception {
        // Sixty-two letters are more than one page, which the assertion below requires by
        // expecting fewer than 62 rows at first.
        for (int i = 1; i <= 62; i++) {
            arrive(Mailbox.INBOX, "Letter " + i);
        }
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Letter 62");
        app.awaitIdle();
        android.support.v7.widget.RecyclerView rows = list.getMailsFragment().getRecyclerView();
        int firstPage = rows.getAdapter().getItemCount();
        assertTrue(String.valueOf(firstPage), firstPage < 62);

        // Scrolling to the last loaded row asks for the next page; the wait ends once all 62 rows
        // are in the adapter.
        rows.scrollToPosition(firstPage - 1);
        SignedInApp.await(list, () -> rows.getAdapter().getItemCount() >= 62);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // Letter 1 is the oldest and so the last row; it is on screen only after scrolling to the
        // end of the full list.
        String screen = SignedInApp.awaitShown(list, "Letter 1");
        assertTrue(screen, SignedInApp.shown(list).contains("Letter 1"));
        app.awaitIdle();
        int loaded = rows.getAdapter().getItemCount();

        // Instrumentation calls onSaveInstanceState as leaving the screen would, without
        // destroying the activity.
        new android.app.Instrumentation().callActivityOnSaveInstanceState(list, new android.os.Bundle());
        arrive(Mailbox.INBOX, "Letter 63");
        rows.scrollToPosition(0);
        SignedInApp.pull(list);
        SignedInApp.awaitShown(list, "Letter 63");
        app.awaitIdle();
        // The adapter must still hold every loaded row plus the new letter; if 62 rows were
        // loaded, 63 are expected, not one fresh first page.
        assertEquals(loaded + 1, rows.getAdapter().getItemCount());
    }

}
