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
 * J18 (issue 7): spam and delete in the mail list's edit mode let the rows go at once, as move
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
}
