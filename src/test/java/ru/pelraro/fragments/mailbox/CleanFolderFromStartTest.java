/*
 * Runs the signed-in app against the stub mail server with one inbox letter and two spam letters,
 * then drives the folder drawer. It finds the Spam row's clean button, confirms the dialog, and
 * checks that the server's spam folder is emptied while the inbox keeps its letter. Afterwards the
 * button must be gone, and opening Spam must show neither spam letter.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The clean button of the Spam folder in the folder drawer, once confirmed, empties the
 * server's spam folder, and the drawer no longer offers to clean it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class CleanFolderFromStartTest {

    private SignedInApp app;
    private Mailbox.Account account;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        // The server-side account, read directly to check the folders' contents after the app
        // acts.
        account = app.server.mailbox().account(SignedInApp.LOGIN);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.SPAM, "prize@example.test", "You won", "claim it");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.SPAM, "pills@example.test", "Cheap pills", "buy now");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The clean button of the drawer's row of the folder, or null while it is not shown. */
    public static View cleanButton(SlideStackActivity list, String folder) {
        // Climbs from the matching text view to the row that sits directly in the drawer's list,
        // whether an AdapterView or a RecyclerView; if no such ancestor exists, the view becomes
        // null.
        View view = SignedInApp.find(list, folder);
        while (view != null && !(view.getParent() instanceof AdapterView)
                && !(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        View button = view == null ? null : view.findViewById(R.id.button_clean);
        // A button that is present but hidden counts as absent, so callers can wait for it to
        // appear or disappear.
        return button != null && button.getVisibility() == View.VISIBLE ? button : null;
    }

    @Test
    public void cleaningSpamEmptiesItOnTheServer() throws Exception {
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Quarterly report");
        SignedInApp.openDrawer(list);
        SignedInApp.awaitShown(list, "Spam");
        // The clean button may be shown later than the folder name, so the test waits for it
        // before reading it.
        SignedInApp.await(list, () -> cleanButton(list, "Spam") != null);
        View clean = cleanButton(list, "Spam");
        assertNotNull(SignedInApp.describe(list), clean);
        // it says what it does
        assertTrue(SignedInApp.describe(list), clean == SignedInApp.find(list, "Empty"));

        clean.performClick();
        // Runs the main looper's queued work so that the confirmation dialog posted by the click
        // is created.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInApp.await(list, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete reaches the server asynchronously, so the test waits on the server's spam
        // list before asserting.
        SignedInApp.await(list, () -> account.inFolder(Mailbox.SPAM).isEmpty());
        assertEquals(0, account.inFolder(Mailbox.SPAM).size());
        // Only the spam folder is emptied; the inbox letter stays.
        assertEquals(1, account.inFolder(Mailbox.INBOX).size());

        SignedInApp.await(list, () -> cleanButton(list, "Spam") == null);
        assertTrue(SignedInApp.describe(list), cleanButton(list, "Spam") == null);
        SignedInApp.tap(list, "Spam");
        // Waiting until the inbox letter leaves the screen shows that the list has switched to
        // Spam before its contents are checked.
        SignedInApp.await(list, () -> !SignedInApp.shown(list).contains("Quarterly report"));
        String screen = SignedInApp.describe(list);
        assertFalse(screen, screen.contains("You won"));
        assertFalse(screen, screen.contains("Cheap pills"));
    }
}
