/*
 * Drives the UI from sign-in to cleaning Spam, then checks both the server and the drawer. The
 * Spam message is appended before sign-in, so the first sync finds it. The test then waits for the
 * inbox and the drawer's clean button. After confirming the dialog, it polls the server until Spam
 * is empty and checks that INBOX still holds only its delivered message.
 */
package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.my.mail.SignedInApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import ru.pelraro.fragments.mailbox.CleanFolderFromStartTest;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Over IMAP: the clean button of the Spam folder in the folder drawer of an IMAP account,
 * once confirmed, empties the Spam folder of the IMAP server and leaves its INBOX as it was.
 */
public class ImapCleanFolderFromStartTest extends ImapFromStart {

    @Test
    public void cleaningSpamEmptiesItOnTheServer() throws Exception {
        // The message is appended before signIn so the Spam folder exists on the server with a
        // message when the app first syncs.
        append("Spam", "You won");
        SlideStackActivity list = (SlideStackActivity) signIn();
        // Waiting for the inbox message shows that the first load finished before the drawer is
        // opened.
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.openDrawer(list);
        SignedInApp.awaitShown(list, "Spam");
        // The clean button may appear only after the folder counts load, so the test waits for it
        // and then looks it up again to click it.
        SignedInApp.await(list, () -> CleanFolderFromStartTest.cleanButton(list, "Spam") != null);
        View clean = CleanFolderFromStartTest.cleanButton(list, "Spam");
        assertNotNull(SignedInApp.describe(list), clean);

        clean.performClick();
        // Idling the main looper runs the click's posted work so the confirmation dialog can be
        // created.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInApp.await(list, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The failure message shows the subjects still in Spam; the await polls the server until
        // the folder is empty.
        assertTrue(String.valueOf(imap.subjects(LOGIN, "Spam")),
                SignedInApp.await(list, () -> imap.subjects(LOGIN, "Spam").isEmpty()));
        assertEquals(Collections.singletonList("Lunch on Friday"), imap.subjects(LOGIN, "INBOX"));
        // Once Spam is empty the drawer drops its clean button, so the test waits for the button
        // to disappear.
        assertTrue(SignedInApp.await(list, () -> CleanFolderFromStartTest.cleanButton(list, "Spam") == null));
    }
}
