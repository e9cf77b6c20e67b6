package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

/**
 * A message of an IMAP account deleted in the mail list moves to the Trash folder of the IMAP
 * server; one deleted in the Trash leaves the server.
 */
public class ImapDeleteFromStartTest extends ImapFromStart {

    @Test
    public void aDeletedMessageMovesToTheTrashOfTheServer() throws Exception {
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");

        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_delete));
        // the undo snackbar's time runs out: the move is the user's to keep, and the next refresh
        // takes it to the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SignedInApp.pull(list);

        assertTrue(String.valueOf(imap.subjects(LOGIN, "Trash")),
                SignedInApp.await(list, () -> imap.subjects(LOGIN, "Trash").contains("Lunch on Friday")));
        assertEquals(Collections.emptyList(), imap.subjects(LOGIN, "INBOX"));
    }

    @Test
    public void aMessageDeletedInTheTrashLeavesTheServer() throws Exception {
        append("Trash", "Old receipt");
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.openFolder(list, "Trash");
        SignedInApp.awaitShown(list, "Old receipt");

        SignedInApp.longPress(list, "Old receipt");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_delete));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SignedInApp.pull(list);

        assertTrue(String.valueOf(imap.subjects(LOGIN, "Trash")),
                SignedInApp.await(list, () -> imap.subjects(LOGIN, "Trash").isEmpty()));
        assertEquals(Collections.singletonList("Lunch on Friday"), imap.subjects(LOGIN, "INBOX"));
    }
}
