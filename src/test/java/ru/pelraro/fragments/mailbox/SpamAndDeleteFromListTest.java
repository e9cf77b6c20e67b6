package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Spam and delete in the mail list's edit mode let the rows go at once, as move
 * and archive do, before any pull; the server then has the messages in Spam and Trash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class SpamAndDeleteFromListTest {

    private SignedInApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void spamAndDeleteLetTheRowsGoAtOnce() throws Exception {
        app = SignedInApp.serve();
        Mailbox.Message report = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        Mailbox.Message lunch = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_spam));
        // gone while the undo is still offered, before any pull
        assertFalse(SignedInApp.awaitGone(list, "Lunch on Friday").contains("Lunch on Friday"));
        assertNotNull(SignedInApp.find(list, "Undo"));
        MessageActionsTest.awaitUndoWindow(list);
        SignedInApp.longPress(list, "Quarterly report");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_delete));
        assertFalse(SignedInApp.awaitGone(list, "Quarterly report").contains("Quarterly report"));
        assertNotNull(SignedInApp.find(list, "Undo"));
        MessageActionsTest.awaitUndoWindow(list);

        SignedInApp.pull(list);
        SignedInApp.await(list, () -> lunch.folderId == Mailbox.SPAM && report.folderId == Mailbox.TRASH);
        assertEquals(Mailbox.SPAM, lunch.folderId);
        assertEquals(Mailbox.TRASH, report.folderId);
    }

    /**
     * Spam tapped in the list of letters while its sync is under way reaches
     * the server as spam, not as a move back to the Inbox.
     */
    @Test
    public void spamWhileTheListSyncsReachesTheServersSpam() throws Exception {
        app = SignedInApp.serve();
        // threads off (helper 63): the list shows letters, and spam moves the letters themselves
        app.server.mailbox().account(SignedInApp.LOGIN).setHelperState("63", false);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        Mailbox.Message offer = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ads@example.test", "Cheap watches", "Buy");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Cheap watches");
        app.awaitIdle();
        // new mail has come: the list's sync lists the letters again
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
        ru.pelraro.stub.server.MailServer.Hold sync = app.server.hold("/api/v1/m/threads/status/smart");
        SignedInApp.pull(list);
        assertTrue(SignedInApp.await(list, sync::arrived));
        SignedInApp.longPress(list, "Cheap watches");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_spam));
        MessageActionsTest.awaitUndoWindow(list);
        sync.release();
        app.awaitIdle();
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> offer.folderId == Mailbox.SPAM);
        assertEquals(Mailbox.SPAM, offer.folderId);
        assertTrue(app.server.mailbox().events().contains("spamabuse " + SignedInApp.LOGIN + " " + offer.id));
    }
}
