package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.pelraro.stub.server.Mailbox;

/**
 * With threads on (the app's default, and the server's), the inbox lists the server's
 * conversations one row each; tapping one opens the thread screen, which shows the thread's
 * messages as the server holds them, newest first, and opens a message tapped there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class ThreadsFromStartTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aThreadTappedInTheInboxOpensItsMessages() throws Exception {
        Mailbox.Message first = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Trip",
                "Where shall we go?");
        first.date -= 100;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "other@example.test", "Re: Trip", "To the sea");

        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Re: Trip");
        // one row for the conversation: the older message is not a row of its own
        assertFalse(SignedInApp.describe(list), SignedInApp.shown(list).contains("friend@example.test"));

        SignedInApp.tap(list, "Re: Trip");
        Activity thread = Launch.follow(app.app, list);
        assertEquals(Launch.describe(thread), ThreadMessagesActivity.class, thread.getClass());
        SignedInApp.await(thread, () -> SignedInApp.shown(thread).contains("friend@example.test"));
        List<String> shown = SignedInApp.shown(thread);
        assertTrue(shown.toString(), shown.contains("other@example.test") && shown.contains("friend@example.test"));
        assertTrue(shown.toString(), shown.indexOf("other@example.test") < shown.indexOf("friend@example.test"));
        // the thread's messages came from the server
        assertEquals(first.threadId, app.server.lastRequest("/api/v1/m/threads/messages").param("id"));

        SignedInApp.tap(thread, "friend@example.test");
        Activity read = Launch.follow(app.app, thread);
        assertTrue(Launch.describe(read), read instanceof ReadActivity);
        assertTrue(Launch.describe(read), Launch.awaitContaining(read, "Where shall we go?") != null);
    }

    /** A conversation opened offline shows its stored messages and says it could not reach the server. */
    @Test
    public void aThreadOpenedOfflineShowsItsMessagesAndANoConnectionNote() throws Exception {
        Mailbox.Message first = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Trip",
                "Where shall we go?");
        first.date -= 100;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "other@example.test", "Re: Trip", "To the sea");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Re: Trip");
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.app.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SignedInApp.tap(list, "Re: Trip");
        Activity thread = Launch.follow(app.app, list);
        assertEquals(Launch.describe(thread), ThreadMessagesActivity.class, thread.getClass());
        SignedInApp.awaitShown(thread, "Could not check for new mail");
        List<String> shown = SignedInApp.shown(thread);
        assertTrue(shown.toString(), shown.contains("other@example.test") && shown.contains("Could not check for new mail"));
    }

    /** The threads the server lists newest first all stay stored after the sync, and shown, newest first. */
    @Test
    public void everyThreadOfTheInboxStaysAfterTheSync() throws Exception {
        for (String subject : new String[] {"Oldest talk", "Middle talk", "Newest talk"}) {
            app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", subject, "About " + subject);
            app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "other@example.test", "Re: " + subject, "Yes");
        }

        SlideStackActivity first = app.open();
        SignedInApp.awaitShown(first, "Re: Oldest talk");
        // the list opened again shows what the sync stored, then syncs again
        SlideStackActivity list = Robolectric.buildActivity(SlideStackActivity.class,
                new Intent(app.app, SlideStackActivity.class)).setup().get();
        SignedInApp.awaitShown(list, "Re: Newest talk");
        SignedInApp.await(list, () -> app.server.requests().stream()
                .filter(r -> r.path.equals("/api/v1/m/threads/status")).count() >= 2);
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.contains("Re: Newest talk") && shown.contains("Re: Middle talk")
                && shown.contains("Re: Oldest talk"));
        assertTrue(shown.toString(), shown.indexOf("Re: Newest talk") < shown.indexOf("Re: Middle talk")
                && shown.indexOf("Re: Middle talk") < shown.indexOf("Re: Oldest talk"));
    }
}
