package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import ru.pelraro.fragments.mailbox.MessageActionsTest;

/**
 * Over IMAP: a message of an IMAP account moved from the mail list's edit mode to a folder
 * chosen in the move dialog, or to spam, leaves the IMAP server's INBOX for that folder.
 */
public class ImapMoveFromStartTest extends ImapFromStart {

    @Test
    public void moveToAFolderChosenInTheDialog() throws Exception {
        append("Travel", "Flight tickets");
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_move));
        SignedInApp.await(list, () -> MessageActionsTest.entry(ShadowDialog.getLatestDialog(), "Travel") >= 0);
        ListView folders = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = MessageActionsTest.entry(ShadowDialog.getLatestDialog(), "Travel");
        assertTrue(SignedInApp.describe(list), position >= 0);
        folders.performItemClick(folders.getAdapter().getView(position, null, folders), position, folders.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        // the list lets the moved message go at once, before any refresh
        assertTrue(!SignedInApp.awaitGone(list, "Lunch on Friday").contains("Lunch on Friday"));

        assertMovedTo(list, "Travel");
    }

    @Test
    public void spamMovesTheMessageToTheSpamFolder() throws Exception {
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_spam));

        assertMovedTo(list, "Spam");
    }

    /** Once the undo window runs out, a refresh moves the message on the server and off the list. */
    private void assertMovedTo(Activity list, String folder) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SignedInApp.pull(list);
        assertTrue(String.valueOf(imap.subjects(LOGIN, folder)),
                SignedInApp.await(list, () -> imap.subjects(LOGIN, folder).contains("Lunch on Friday")));
        assertEquals(Collections.emptyList(), imap.subjects(LOGIN, "INBOX"));
        String screen = SignedInApp.awaitGone(list, "Lunch on Friday");
        assertTrue(screen, !screen.contains("Lunch on Friday"));
    }
}
