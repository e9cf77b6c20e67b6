package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.icegreen.greenmail.store.StoredMessage;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.Test;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;

/**
 * Flagging a message of an IMAP account in the mail list's edit mode sets its flag on the IMAP
 * server (the sync sends only the changed mark: the message stays unread); marking it read then
 * sets its SEEN flag and keeps the flag. A flag the server refuses for a while (its folder cannot be
 * opened) stays a change of the message: the next sync sends it.
 */
public class ImapMarkFromStartTest extends ImapFromStart {

    @Test
    public void flagAndReadReachTheServer() throws Exception {
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        assertTrue("unread on the server", !has(Flags.Flag.SEEN));

        SignedInApp.longPress(list, "Lunch on Friday");
        // the edit mode's "Flag" (the controller's flag item, toolbar_action_unflag by its id)
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_unflag));
        assertTrue("flagged on the server", pullUntil(list, () -> has(Flags.Flag.FLAGGED)));
        assertTrue("still unread", !has(Flags.Flag.SEEN));

        // a moment later (the sync that sent the flag has ended) the user marks it read
        settle(list);
        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_read));
        assertTrue("read on the server", pullUntil(list, () -> has(Flags.Flag.SEEN)));
        assertTrue("still flagged", has(Flags.Flag.FLAGGED));
    }

    @Test
    public void aFlagTheServerRefusedIsSentByALaterSync() throws Exception {
        Activity list = signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        inboxSelectable(false);

        SignedInApp.longPress(list, "Lunch on Friday");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_action_unflag));
        // the user pulls the list; the sync that tries to send the flag ends without it
        SignedInApp.pull(list);
        android.support.v4.widget.SwipeRefreshLayout swipe = list.findViewById(R.id.swipe);
        assertTrue(SignedInApp.await(list, () -> !swipe.isRefreshing()));
        assertTrue("not flagged yet", !has(Flags.Flag.FLAGGED));

        inboxSelectable(true);
        assertTrue("flagged on the server", pullUntil(list, () -> has(Flags.Flag.FLAGGED)));
    }

    /** Whether the IMAP server lets the user's INBOX be opened (SELECT); else it answers NO. */
    private void inboxSelectable(boolean selectable) throws Exception {
        Object inbox = imap.greenMail().getManagers().getImapHostManager()
                .getFolder(imap.greenMail().getManagers().getUserManager().getUser(LOGIN), "INBOX");
        java.lang.reflect.Method set = inbox.getClass().getMethod("setSelectable", boolean.class);
        set.setAccessible(true);
        set.invoke(inbox, selectable);
    }

    private static void settle(Activity list) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Pulls the list down now and then, as a user waiting for the change would. */
    private static boolean pullUntil(Activity list, BooleanSupplier onServer) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !onServer.getAsBoolean(); ) {
            SignedInApp.pull(list);
            SignedInApp.await(list, onServer);
        }
        return onServer.getAsBoolean();
    }

    private boolean has(Flags.Flag flag) {
        List<StoredMessage> inbox = imap.messages(LOGIN, "INBOX");
        return inbox.size() == 1 && inbox.get(0).getFlags().contains(flag);
    }
}
