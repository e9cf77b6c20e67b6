/*
 * Checks that a letter the mail sync fetched appears in a list that is already open, with no pull.
 * A signed-in app with a stub server is served before each test and stopped after it. The test
 * puts one letter on the server, opens the list and waits until that letter shows. It then adds a
 * second letter on the server only and runs the mail sync service through SyncServiceTest.sync, as
 * the system would. Finally it waits for the open list to show the new subject next to the old
 * one.
 */
package ru.pelraro.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.SyncResult;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A letter that the background mail sync (com.my.mailbox.content) stored shows in the open
 * list at once, with no pull.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class MailSyncShownTest {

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
    public void aLetterTheMailSyncStoredShowsInTheOpenList() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        SlideStackActivity list = app.open();
        // Waiting for the first letter makes sure the list has finished its first load before the
        // second letter exists.
        SignedInApp.awaitShown(list, "Quarterly report");
        // This letter is added after the list loaded and no pull follows, so only the sync run
        // below can bring it to the screen.
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");

        SyncResult result = SyncServiceTest.sync(app.app, new Account(SignedInApp.LOGIN, "com.my.mail"), MailSyncService.class,
                MailContentProvider.AUTHORITY, new android.os.Bundle());

        // sync returns null when the adapter never reported finishing within its time limit;
        // hasError covers a run that finished but failed.
        assertNotNull("the sync did not run", result);
        assertFalse(String.valueOf(result), result.hasError());
        // awaitShown returns the screen text once the new subject is in it; checking for both
        // subjects shows the older row stayed.
        String screen = SignedInApp.awaitShown(list, "Lunch on Friday");
        assertTrue(screen, screen.contains("Lunch on Friday") && screen.contains("Quarterly report"));
    }
}
