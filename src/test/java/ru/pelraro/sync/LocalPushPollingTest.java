package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Looper;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.StartConfiguration;
import ru.pelraro.stub.server.Mailbox;

/**
 * Without pushes, the app checks for new mail on the period the configuration gives
 * ("local_push_polling_period"): it schedules the periodic sync of the authority
 * com.my.mail.local_pushes for the account, and a run of that sync finds the letters that arrived on
 * the server meanwhile and announces them in the new-mail notification, naming the newest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class LocalPushPollingTest {

    private static final String AUTHORITY = "com.my.mail.local_pushes";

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
    public void aScheduledPollAnnouncesTheLetterThatArrived() throws Exception {
        app.server.setConfigValue("local_push_polling_period", 900);
        app.signIn();
        // the configuration step of the app's start, as the next start runs it with the account
        StartConfiguration.load(app.app);
        Account account = new Account(SignedInApp.LOGIN, "com.my.mail");
        assertTrue("the poll is scheduled", await(() -> !ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty()));
        PeriodicSync scheduled = ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0);
        assertEquals(900, scheduled.period);

        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Breakfast", "at eight").date -= 60;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "see you");
        // the sync manager runs the adapter on a thread of its own
        Thread sync = new Thread(() -> new LocalPushesSyncAdapter(app.app, true)
                .onPerformSync(account, scheduled.extras, AUTHORITY, null, new SyncResult()));
        sync.start();

        assertTrue("new-mail notification", await(() -> shown() != null));
        // the newest of them
        assertEquals("2 new messages | Lunch at noon", shown());
        sync.join(10000);
    }

    @Test
    public void noPeriodInTheConfigurationSchedulesNoPoll() throws Exception {
        app.signIn();
        StartConfiguration.load(app.app);
        Account account = new Account(SignedInApp.LOGIN, "com.my.mail");
        // the commands the configuration started finish
        await(() -> false, 1000);
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        assertTrue(syncs.toString(), syncs.isEmpty());
    }

    @Test
    public void aLetterDeliveredLateLeavesTheOlderOnesStoredAndUnannounced() throws Exception {
        app.server.mailbox().account(SignedInApp.LOGIN).setHelperState("63", false);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "eve@example.test", "Water level report", "low");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "dan@example.test", "Road works", "detour");
        app.signIn();
        app.awaitIdle();
        // delivered late: dated ten minutes before the older ones
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Parcel sent", "soon").date -= 600;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Pilot strike ends", "flights");
        poll();
        assertEquals("2 new messages | Pilot strike ends", shown());
        poll();
        assertEquals("2 new messages | Pilot strike ends", shown());
    }

    @Test
    public void lettersListedInThreadsAtSignInAreNotNew() throws Exception {
        for (String subject : new String[] {"Ferry timetable", "Club news", "Invoice", "Garden party"}) {
            app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "dan@example.test", subject, "text");
        }
        app.open();
        app.awaitIdle();
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Pilot strike ends", "flights");
        poll();
        assertEquals("bob@example.test | Pilot strike ends", shown());
    }

    /** Runs the local-push poll as the sync manager does, on a thread of its own, to its end. */
    private void poll() throws Exception {
        Thread sync = new Thread(() -> new LocalPushesSyncAdapter(app.app, true).onPerformSync(
                new Account(SignedInApp.LOGIN, "com.my.mail"), new android.os.Bundle(), AUTHORITY, null, new SyncResult()));
        sync.start();
        assertTrue("the poll ended", await(() -> !sync.isAlive()));
        app.awaitIdle();
    }

    /** The new-mail notification's title and text. */
    private String shown() {
        NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification("new_mail", SignedInApp.LOGIN.hashCode());
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 60000);
    }

    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
