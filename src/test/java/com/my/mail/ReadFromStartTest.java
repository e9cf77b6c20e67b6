/*
 * Robolectric tests that drive the app from its launcher through sign-in to reading mail, against
 * the stub mail server. They use the Launch helpers to follow started activities and to wait for
 * background work. Each test seeds the server's mailbox and signs in through the real login
 * screen. It then taps rows as a user would and checks the screens and texts that result. Every
 * assertion message carries Launch.describe of the screen, so a failure shows what was on it.
 */
package com.my.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.ReadThreadMailsActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Reading from the app's start: signed in, the user taps a message in the inbox list and reads
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ReadFromStartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        // Pointing the app at the server before any activity starts sends the sign-in and mail
        // loading to the stub.
        server.pointApp(app);
    }

    @After
    public void tearDown() {
        // The app's request arbiter is stopped first, with up to ten seconds allowed, and only
        // then the server.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void aMessageTappedInTheInboxOpensWithItsBody() throws Exception {
        // The account and message are added before signIn, so the sign-in and the first inbox load
        // find them.
        server.addAccount("user@example.test", "secret");
        server.addMessage("user@example.test", MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Lunch on Friday",
                "See you at noon by the river");

        Activity list = signIn();
        TextView row = await(list, "Lunch on Friday");
        assertTrue(Launch.describe(list), row != null);

        // The text view itself may have no click listener; the nearest ancestor with one, or the
        // root when none has one, takes the click.
        View clickable = row;
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        // follow idles the main looper and builds the activity the click started, landing on the
        // topmost one that is not finishing.
        Activity read = Launch.follow(app, list);
        assertEquals(Launch.describe(read), ReadThreadMailsActivity.class, read.getClass());
        // The body arrives in the background, so it is waited for; a null after the wait fails the
        // test.
        assertTrue(Launch.describe(read), Launch.awaitContaining(read, "See you at noon by the river") != null);
        // the subject and the sender are drawn above the body
        assertTrue(Launch.describe(read), await(read, "Lunch on Friday") != null);
        assertTrue(Launch.describe(read), await(read, "friend@example.test") != null);
    }

    @Test
    public void swipingOnTheReadScreenShowsTheNeighbourMessageOfTheThread() throws Exception {
        server.addAccount("user@example.test", "secret");
        ru.pelraro.stub.server.Mailbox.Message first = server.addMessage("user@example.test",
                MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Plans", "Shall we meet?");
        // The dates put the reply after the first message, so the reply counts as the newer one of
        // the thread.
        first.date = 1000;
        ru.pelraro.stub.server.Mailbox.Message second = server.addMessage("user@example.test",
                MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Re: Plans", "Yes, at five");
        second.date = 2000;

        Activity list = signIn();
        // await matches by containment, so "Plans" can match either subject; the first shown match
        // in view order is tapped.
        tap(await(list, "Plans"));
        // a conversation of two opens on the thread screen, where the newest is tapped
        Activity thread = Launch.follow(app, list);
        assertEquals(Launch.describe(thread), ru.pelraro.ui.ThreadMessagesActivity.class, thread.getClass());
        tap(await(thread, "Yes, at five"));
        Activity read = Launch.follow(app, thread);
        assertEquals(Launch.describe(read), ReadThreadMailsActivity.class, read.getClass());
        ReadActivity reader = (ReadActivity) read;
        assertTrue(Launch.describe(read), Launch.awaitContaining(read, "Yes, at five") != null);
        // The reader opens on the tapped message, checked by the id the server gave it.
        assertEquals(second.id, reader.getCurrentHeaderInfo().getMailMessageId());

        ViewPager pager = (ViewPager) read.findViewById(R.id.view_pager);
        // the thread's stored message shows first, the other comes with the thread's sync
        Launch.await(() -> reader.getAdapter().getHeadersCount() == 2);
        assertEquals(2, reader.getAdapter().getHeadersCount());
        // With two pages, 1 minus the current index moves to the other page whichever is shown, 0
        // going to 1 and 1 to 0; false skips the smooth scroll.
        pager.setCurrentItem(1 - pager.getCurrentItem(), false);
        assertTrue(Launch.describe(read), Launch.awaitContaining(read, "Shall we meet?") != null);

        // After the swipe, the current header and the loaded plain body belong to the first
        // message; trim drops whitespace around the body.
        assertEquals(first.id, reader.getCurrentHeaderInfo().getMailMessageId());
        assertEquals("Shall we meet?", String.valueOf(reader.getMailViewFragment().getMailContent().getBodyPlain()).trim());
    }

    /**
     * Starts the app, signs in on the login screen once the splash screen has led there, and
     * waits for the mail list.
     */
    private Activity signIn() throws Exception {
        // awaitLanding gives the splash up to Launch.WAIT_MILLIS to reach the login screen; if it
        // does not, signIn gets whatever activity it stands on.
        Activity activity = Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        return Launch.awaitLanding(Launch.signIn(activity, "user@example.test", "secret"), SlideStackActivity.class);
    }

    /**
     * Unlike Launch.tap, this clicks the nearest ancestor with a click listener (the root if none
     * has one), without going through a list and without idling the looper; the Launch.follow that
     * comes after it does the idling.
     */
    private static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The text view drawn with the text, once the screen shows it (some seconds at most). */
    private static TextView await(Activity activity, String text) throws InterruptedException {
        // The cast expects the match to be a TextView.
        return (TextView) Launch.awaitContaining(activity, text);
    }
}
