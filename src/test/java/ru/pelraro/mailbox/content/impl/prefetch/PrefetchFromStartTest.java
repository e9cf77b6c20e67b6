package ru.pelraro.mailbox.content.impl.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.j256.ormlite.dao.GenericRawResults;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Once the user's scrolling of the mail list comes to rest, the app fetches the bodies of the
 * messages on screen in the background, so they are in the local database for offline reading;
 * without a network it fetches nothing (the prefetcher hears the network state from the system's
 * connectivity broadcasts, PrefetcherSetup).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class PrefetchFromStartTest {

    private SignedInApp app;
    private Mailbox.Message lunch;
    private Mailbox.Message report;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        lunch = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch", "At noon by the river");
        report = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Report", "Due on Monday");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The list's scrolling goes on and comes to rest, as after a fling of the user's. */
    private static void scrollAndRest(SlideStackActivity screen) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        Method setScrollState = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        setScrollState.setAccessible(true);
        setScrollState.invoke(list, RecyclerView.SCROLL_STATE_SETTLING);
        setScrollState.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    /** The plain body the local database holds for the message, or null. */
    private String storedBody(String id) {
        try {
            GenericRawResults<String[]> rows = MailContentProvider.<MailMessageContent, Integer>getDao(app.app, MailMessageContent.class)
                    .queryRaw("select let_body_plain from mail_message_content where _id = ?", id);
            List<String[]> results = rows.getResults();
            return results.isEmpty() ? null : results.get(0)[0];
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The system tells the app's receivers the network state as they register (a sticky
     * broadcast); the emulated system does not, so the test says it once the app has started.
     */
    private void announceNetwork() {
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBodiesOfTheMessagesOnScreenAreStoredOnceTheListRests() throws Exception {
        SlideStackActivity list = app.open();
        announceNetwork();
        SignedInApp.awaitShown(list, "Report");
        assertNull(storedBody(lunch.id));

        scrollAndRest(list);
        SignedInApp.await(() -> storedBody(lunch.id) != null && storedBody(report.id) != null);

        assertEquals("At noon by the river", storedBody(lunch.id));
        assertEquals("Due on Monday", storedBody(report.id));
    }

    @Test
    public void withoutANetworkNothingIsFetched() throws Exception {
        SlideStackActivity list = app.open();
        announceNetwork();
        SignedInApp.awaitShown(list, "Report");
        // the network goes away: the system says so to the app
        shadowOf((ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        scrollAndRest(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(app.server.lastRequest("/api/v1/messages/message"));
        assertNull(storedBody(lunch.id));
    }
}
