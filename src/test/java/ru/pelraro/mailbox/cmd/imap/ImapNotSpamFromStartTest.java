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
 * Over IMAP: a message of an IMAP account marked "not spam" in the Spam folder goes back to
 * the INBOX (in a class of its own: after other tests in one JVM the Spam folder's load met a
 * network error).
 */
public class ImapNotSpamFromStartTest extends ImapFromStart {

    @Test
    public void notSpamInTheSpamFolderMovesTheMessageBackToTheInbox() throws Exception {
        append("Spam", "You won");
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.openFolder(list, "Spam");
        SignedInApp.awaitShown(list, "You won");
        SignedInApp.longPress(list, "You won");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_unspam));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SignedInApp.pull(list);
        assertTrue(String.valueOf(imap.subjects(LOGIN, "INBOX")),
                SignedInApp.await(list, () -> imap.subjects(LOGIN, "INBOX").contains("You won")));
        assertEquals(Collections.emptyList(), imap.subjects(LOGIN, "Spam"));
    }
}
