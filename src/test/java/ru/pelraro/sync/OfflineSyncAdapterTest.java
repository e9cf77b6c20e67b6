/*
 * Checks both directions of sync between the mail list and the stub server. A deletion or read
 * mark made in the list reaches the server through the offline sync. That sync runs either
 * directly through the adapter, with the extras the data manager requested, or through the service
 * as the system binds it. A letter added on the server is stored by the mail sync, so the inbox
 * shows it even when nothing answers. Each test serves a signed-in app before and stops it after.
 * The network going down is imitated by pointing the app at a server that is started and at once
 * stopped.
 */
package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.SyncResult;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A change made in the mail list (a message deleted) reaches the server through the offline
 * sync the data manager requests (authority com.my.mailbox.offline), run by its sync adapter; a
 * letter arriving on the server reaches the list through the mail sync (com.my.mailbox.content).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class OfflineSyncAdapterTest {

    /**
     * The offline sync's authority; the ShadowContentResolver status of the account under it
     * counts the sync requests and holds their extras.
     */
    private static final String AUTHORITY = "com.my.mailbox.offline";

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
    public void theOfflineSyncSendsAMessageDeletedInTheList() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        // The returned message is the server's own record, so its folder and unread flag can be
        // read after the sync.
        Mailbox.Message lunch = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        // A long press selects the row, and the toolbar's delete action acts on that selection;
        // the assertion fails if the menu did not take the click.
        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_delete));

        ((DefaultDataManagerImpl) CommonDataManager.from(app.app)).requestSyncOfflineData(SignedInApp.LOGIN, new android.os.Bundle());
        Account account = new Account(SignedInApp.LOGIN, "com.my.mail");
        // The request goes out asynchronously, so the test waits until at least one request is
        // counted for this account and authority before it reads the extras.
        SignedInApp.await(list, () -> ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0);
        ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, AUTHORITY);
        // After a change in the thread list, the extras must name threads as the kind of data to
        // sync.
        assertEquals("sync_type_threads", requested.syncExtras.getString("sync_type_extra"));

        // The adapter runs on the test thread with the requested extras, so the server already
        // holds the change when onPerformSync returns.
        new OfflineSyncAdapter(app.app, true).onPerformSync(account, requested.syncExtras, AUTHORITY, null, new SyncResult());

        // A deleted letter is moved to the trash folder rather than removed, so its folder id
        // shows the deletion arrived.
        assertEquals(Mailbox.TRASH, lunch.folderId);
    }

    @Test
    public void aMessageReadWhileTheNetworkIsDownReachesTheServerWhenTheSystemRunsTheOfflineSync() throws Exception {
        Mailbox.Message lunch = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        // the network goes down: nothing answers at the server's address
        MailServer down = MailServer.start();
        down.pointApp(app.app);
        // The server is stopped after pointApp, so the app keeps this address while every request
        // to it fails.
        down.stop();
        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_read));
        // The pull fails while the network is down; waiting for the spinner to stop makes sure the
        // failed refresh is over before any sync runs.
        SignedInApp.pull(list);
        android.support.v4.widget.SwipeRefreshLayout refresh = list.findViewById(R.id.swipe);
        SignedInApp.await(list, () -> !refresh.isRefreshing());
        Account account = new Account(SignedInApp.LOGIN, "com.my.mail");
        // a sync the system runs while the network is still down keeps the change for the next one
        assertNotNull("the sync did not end", SyncServiceTest.sync(app.app, account, OfflineSyncService.class, AUTHORITY, new android.os.Bundle()));
        // The first sync could not reach the server, so the server's record is still unread.
        assertTrue(lunch.unread);

        // the network is back, and the system runs the account's offline sync
        app.server.pointApp(app.app);
        SyncResult result = SyncServiceTest.sync(app.app, account, OfflineSyncService.class, AUTHORITY, new android.os.Bundle());

        assertNotNull("the sync did not run", result);
        assertFalse(String.valueOf(result), result.hasError());
        // Once the read mark is sent, the server's record is no longer unread.
        assertFalse(lunch.unread);
    }

    @Test
    public void aNewLetterIsInTheInboxAfterTheSystemRunsTheMailSync() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Quarterly report");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");

        // Runs the mail sync of the content authority, which stores the new letter locally.
        SyncResult result = SyncServiceTest.sync(app.app, new Account(SignedInApp.LOGIN, "com.my.mail"), MailSyncService.class,
                ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY, new android.os.Bundle());

        assertNotNull("the sync did not run", result);
        assertFalse(String.valueOf(result), result.hasError());
        // the inbox opened again while the network is down shows what the sync stored
        MailServer down = MailServer.start();
        down.pointApp(app.app);
        down.stop();
        // Building a fresh activity with setup runs its whole start, so its rows come from a new
        // load rather than from the first screen.
        SlideStackActivity again = org.robolectric.Robolectric.buildActivity(SlideStackActivity.class,
                new android.content.Intent(app.app, SlideStackActivity.class)).setup().get();
        assertTrue(SignedInApp.awaitShown(again, "Lunch on Friday").contains("Lunch on Friday"));
    }
}
