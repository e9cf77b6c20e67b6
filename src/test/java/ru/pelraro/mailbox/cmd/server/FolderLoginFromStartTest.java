/*
 * Drives the signed-in app, served by SignedInApp, through unlocking password-protected folders
 * from the drawer, at screen height h960dp and with PlatformAccountManagerShadow. setUp gives the
 * account a folder "Secret" with the password "open sesame" and one message in it. Each test opens
 * the app, picks a folder, and answers the AlertDialog through its password field and its buttons.
 * It then checks the field's error, whether the dialog is showing, the text on screen, and the
 * last /cgi-bin/folderlogin request the server recorded.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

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

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A password-protected folder picked in the drawer asks for its password; a wrong one shows
 * the app's error and the folder stays locked, the right one unlocks it on the server and lists
 * its messages; cancelling sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class FolderLoginFromStartTest {

    private SignedInApp app;
    /**
     * Holds the protected folder; its id is checked against the "folder" parameter of the unlock
     * request.
     */
    private Mailbox.Folder secret;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        // The third argument is the folder's password, the one the tests type to unlock it.
        secret = app.server.mailbox().account(SignedInApp.LOGIN).addFolder("Secret", -1, "open sesame");
        app.server.addMessage(SignedInApp.LOGIN, secret.id, "bank@example.test", "Your statement", "Balance: 100");
    }

    @After
    public void tearDown() {
        app.stop();
        // the unlocked folders are kept for the process, as long as the account stays signed in
        new BaseMailboxContext(new MailboxProfile(SignedInApp.LOGIN, null)).clearFolderLogins();
    }

    /** Opens the protected folder from the drawer; the password dialog it asks with. */
    private AlertDialog openSecret(SlideStackActivity list) throws Exception {
        SignedInApp.openFolder(list, "Secret");
        // Waits until some dialog has appeared, because opening the folder from the drawer does
        // not show it at once.
        SignedInApp.await(list, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // If no dialog is showing, the message describes the activity's screen.
        assertTrue(SignedInApp.describe(list), dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * Types the password into the dialog's R.id.password field and presses the positive button. It
     * returns the field so the caller can wait for its error.
     */
    private static EditText enter(AlertDialog dialog, String password) {
        EditText field = (EditText) dialog.findViewById(R.id.password);
        field.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return field;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneListsTheFolder() throws Exception {
        SlideStackActivity list = app.open();
        AlertDialog dialog = openSecret(list);

        EditText field = enter(dialog, "wrong");
        // The error appears on the field only after the server answers, so the test waits for it
        // instead of checking at once.
        SignedInApp.await(() -> field.getError() != null);
        assertEquals(app.app.getString(R.string.mailbox_folder_password_error), String.valueOf(field.getError()));
        assertTrue(dialog.isShowing());
        // The wrong password still reaches the server exactly as typed; the server refuses it.
        assertEquals("wrong", app.server.lastRequest("/cgi-bin/folderlogin").param("password"));
        assertFalse(SignedInApp.shown(list).contains("Your statement"));

        // The same dialog is reused for the second try, because a refused password leaves it open.
        enter(dialog, "open sesame");
        String screen = SignedInApp.awaitShown(list, "Your statement");
        assertTrue(screen, SignedInApp.shown(list).contains("Balance: 100"));
        // A correct password closes the dialog and lists the folder's messages.
        assertFalse(dialog.isShowing());
        assertEquals(String.valueOf(secret.id), app.server.lastRequest("/cgi-bin/folderlogin").param("folder"));
    }

    @Test
    public void cancellingTheDialogSendsNoPassword() throws Exception {
        SlideStackActivity list = app.open();
        AlertDialog dialog = openSecret(list);

        // Pressing the negative button cancels the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SignedInApp.await(() -> !dialog.isShowing());

        assertFalse(dialog.isShowing());
        // No folderlogin request was recorded at all, so lastRequest returns null.
        assertNull(app.server.lastRequest("/cgi-bin/folderlogin"));
        assertFalse(SignedInApp.shown(list).contains("Your statement"));
    }

    @Test
    public void aSecondLockedFolderAsksForItsOwnPassword() throws Exception {
        // The second folder has its own password, "vault", unlike "Secret".
        Mailbox.Folder bank = app.server.mailbox().account(SignedInApp.LOGIN).addFolder("Bank papers", -1, "vault");
        app.server.addMessage(SignedInApp.LOGIN, bank.id, "bank@example.test", "Loan offer", "Rate: 5%");
        SlideStackActivity list = app.open();
        AlertDialog first = openSecret(list);
        enter(first, "open sesame");
        SignedInApp.awaitShown(list, "Your statement");

        SignedInApp.openFolder(list, "Bank papers");
        // The first dialog stays the latest one until a new dialog opens, so the test waits for a
        // different one.
        SignedInApp.await(list, () -> ShadowDialog.getLatestDialog() != first);
        enter((AlertDialog) ShadowDialog.getLatestDialog(), "vault");

        String screen = SignedInApp.awaitShown(list, "Loan offer");
        // The last unlock request names the bank folder, which shows the second folder sent its
        // own password rather than relying on the first unlock.
        assertEquals(String.valueOf(bank.id), app.server.lastRequest("/cgi-bin/folderlogin").param("folder"));
        assertTrue(screen, SignedInApp.shown(list).contains("Rate: 5%"));
    }
}
