package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.my.mail.SignedInApp;

import org.junit.Test;

import java.util.List;

import ru.pelraro.ui.SlideStackActivity;

/**
 * Over IMAP: the mail list of an IMAP account signed in from the start shows a message that
 * reached the IMAP server once the list is pulled, its folder drawer opens the server's own
 * folder, and scrolling to the end of the inbox loads the next page (messages received in the
 * same second keep the server's order, and none is lost).
 */
public class ImapMailListFromStartTest extends ImapFromStart {

    @Test
    public void pullShowsNewMailAndTheDrawerOpensAFolder() throws Exception {
        append("Travel", "Flight tickets");
        SlideStackActivity list = (SlideStackActivity) signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        append("INBOX", "Dinner on Sunday");

        SignedInApp.pull(list);
        SignedInApp.await(list, () -> SignedInApp.shown(list).contains("Dinner on Sunday"));
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.contains("Dinner on Sunday"));
        assertTrue(shown.toString(), shown.indexOf("Dinner on Sunday") < shown.indexOf("Lunch on Friday"));
        assertFalse(shown.toString(), shown.contains("Flight tickets"));

        SignedInApp.openFolder(list, "Travel");
        String travel = SignedInApp.awaitShown(list, "Flight tickets");
        assertTrue(travel, travel.contains("Flight tickets"));
        assertFalse(travel, SignedInApp.shown(list).contains("Lunch on Friday"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // letters received in the same second: the server's UIDs order them
        java.util.Date received = new java.util.Date(System.currentTimeMillis() / 1000 * 1000 - 3_600_000L);
        for (int i = 1; i <= 62; i++) {
            append("INBOX", "Letter " + i, received);
        }
        SlideStackActivity list = (SlideStackActivity) signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        RecyclerView rows = list.findViewById(com.my.mail.R.id.recycler_view);
        int firstPage = rows.getAdapter().getItemCount();
        assertTrue(String.valueOf(firstPage), firstPage < 63);

        rows.scrollToPosition(firstPage - 1);
        SignedInApp.await(list, () -> rows.getAdapter().getItemCount() >= 63);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        String screen = SignedInApp.awaitShown(list, "Letter 1");
        assertTrue(screen, SignedInApp.shown(list).contains("Letter 1"));
        assertEquals(63, rows.getAdapter().getItemCount());
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.indexOf("Letter 2") < shown.indexOf("Letter 1"));
    }
}
