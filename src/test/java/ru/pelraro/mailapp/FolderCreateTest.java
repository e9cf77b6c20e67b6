/*
 * Tests the folder list settings of the signed-in account against the SignedInApp harness, which
 * holds the app and a stub mail server. Each test opens the app, builds FoldersSettingsActivity
 * for SignedInApp.LOGIN and waits for its folders to show. It then drives the add dialog, a row's
 * edit button or its delete button. It waits until the server's mailbox reflects the change,
 * checked with hasFolder, and then until the screen does. rowOf climbs from a shown text to its
 * list row. The rename-report test also counts the server's folder edit requests through edits().
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.stub.server.Mailbox;

/**
 * On the folder list settings of the signed-in account, a folder is created with the name the
 * user types; an empty name is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class FolderCreateTest {

    /**
     * The harness is built fresh for each test by serve() and stopped after it.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void createsTheFolderTypedAndRefusesAnEmptyName() throws Exception {
        // The app is opened before the settings screen is built; in the delete test the activity
        // it returns is used to check the drawer.
        app.open();
        Intent intent = new Intent(app.app, FoldersSettingsActivity.class).putExtra("account_login", SignedInApp.LOGIN);
        FoldersSettingsActivity settings = Robolectric.buildActivity(FoldersSettingsActivity.class, intent).setup().get();
        // Waiting for "Inbox" means the list has loaded from the server before the toolbar is
        // used.
        SignedInApp.awaitShown(settings, "Inbox");

        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        SignedInApp.await(settings, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEditText(dialog.getWindow().getDecorView());

        // A name of spaces only must set an error on the field and keep the dialog open, so OK
        // does not dismiss it on a refused name.
        name.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(name.getError());
        assertTrue(dialog.isShowing());

        // The same dialog is reused for the valid name.
        name.setText("Receipts");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        // The server is checked first; the screen may update only after the server has replied.
        SignedInApp.await(settings, () -> hasFolder(account, "Receipts"));
        assertTrue(hasFolder(account, "Receipts"));
        String screen = SignedInApp.awaitShown(settings, "Receipts");
        assertTrue(screen, screen.contains("Receipts"));
    }

    @Test
    public void renamesAFolderOnTheServer() throws Exception {
        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        // "Travel" is added on the server before the app opens, so it is among the folders loaded.
        account.addFolder("Travel", -1, null);
        app.open();
        Intent intent = new Intent(app.app, FoldersSettingsActivity.class).putExtra("account_login", SignedInApp.LOGIN);
        FoldersSettingsActivity settings = Robolectric.buildActivity(FoldersSettingsActivity.class, intent).setup().get();
        SignedInApp.awaitShown(settings, "Travel");

        rowOf(settings, "Travel").findViewById(R.id.edit).performClick();
        SignedInApp.await(settings, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(rename.getWindow().getDecorView()).setText("Trips");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.await(settings, () -> hasFolder(account, "Trips"));
        assertTrue(hasFolder(account, "Trips"));
        SignedInApp.awaitShown(settings, "Trips");

        // "Travel" being absent once "Trips" shows means the folder was renamed in place rather
        // than a second one added.
        String screen = SignedInApp.describe(settings);
        assertTrue(screen, !screen.contains("Travel"));
    }

    /**
     * The folder list hears of a rename once, and only when the server took it: a rename the
     * server refuses (the session ended meanwhile) is not counted.
     */
    @Test
    public void aRenameIsReportedOnceAndOnlyWhenDone() throws Exception {
        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        account.addFolder("Travel", -1, null);
        // Recording starts before the app opens, so every Settings_Folders_Action event of the
        // test is counted.
        List<Map<String, String>> events = SignedInApp.recordEvents(app.app, "Settings_Folders_Action");
        app.open();
        Intent intent = new Intent(app.app, FoldersSettingsActivity.class).putExtra("account_login", SignedInApp.LOGIN);
        FoldersSettingsActivity settings = Robolectric.buildActivity(FoldersSettingsActivity.class, intent).setup().get();
        SignedInApp.awaitShown(settings, "Travel");

        rename(settings, "Travel", "Trips");
        SignedInApp.await(settings, () -> hasFolder(account, "Trips"));
        SignedInApp.awaitShown(settings, "Trips");
        // The first rename succeeded on the server and produced exactly one event.
        assertEquals(String.valueOf(events), 1, events.size());

        // With its tokens expired, the account's next rename is refused by the server.
        account.expireTokens();
        rename(settings, "Trips", "Journeys");
        // Two edit requests, the earlier accepted one and this refused one, and the closed name
        // dialog mean the refusal has been handled.
        SignedInApp.await(settings, () -> edits() == 2
                && settings.getSupportFragmentManager().findFragmentByTag("FolderNameDialog") == null);
        // The folder keeps the name "Trips" and no second event was recorded.
        assertTrue(hasFolder(account, "Trips"));
        assertEquals(String.valueOf(events), 1, events.size());
    }

    /**
     * Counts every request the server received for the folder edit path, successful or not.
     */
    private int edits() {
        int edits = 0;
        for (ru.pelraro.stub.server.MailServer.Request request : app.server.requests()) {
            edits += "/api/v1/folders/edit".equals(request.path) ? 1 : 0;
        }
        return edits;
    }

    /**
     * Opens the edit dialog on the folder's row, types the new name and presses OK, without
     * waiting for the result.
     */
    private static void rename(android.app.Activity settings, String folder, String name) throws Exception {
        rowOf(settings, folder).findViewById(R.id.edit).performClick();
        SignedInApp.await(settings, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(rename.getWindow().getDecorView()).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletesAFolderFromTheListAndTheServer() throws Exception {
        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        account.addFolder("Travel", -1, null);
        // The returned list activity is kept for the drawer check at the end.
        ru.pelraro.ui.SlideStackActivity list = app.open();
        Intent intent = new Intent(app.app, FoldersSettingsActivity.class).putExtra("account_login", SignedInApp.LOGIN);
        FoldersSettingsActivity settings = Robolectric.buildActivity(FoldersSettingsActivity.class, intent).setup().get();
        SignedInApp.awaitShown(settings, "Travel");

        rowOf(settings, "Travel").findViewById(R.id.delete).performClick();
        SignedInApp.await(settings, () -> !hasFolder(account, "Travel"));
        assertTrue(!hasFolder(account, "Travel"));
        assertTrue(hasFolder(account, "Inbox"));
        // awaitGone returns the screen text once "Travel" is no longer shown.
        String screen = SignedInApp.awaitGone(settings, "Travel");
        assertTrue(screen, !screen.contains("Travel"));
        assertTrue(screen, screen.contains("Inbox"));

        // the folder drawer of the mail list no longer offers it
        SignedInApp.openDrawer(list);
        // Waiting for "Spam" means the drawer has been filled, so the missing "Travel" does not
        // just reflect an empty drawer.
        String drawer = SignedInApp.awaitShown(list, "Spam");
        assertTrue(drawer, drawer.contains("Inbox"));
        assertTrue(drawer, !drawer.contains("Travel"));
    }

    /** The list row that shows the text. */
    private static android.view.View rowOf(android.app.Activity activity, String text) {
        // find returns the view showing the text; climbing until the parent is an AdapterView
        // yields the whole row, so the text must sit inside a list.
        android.view.View view = SignedInApp.find(activity, text);
        assertNotNull(SignedInApp.describe(activity), view);
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (android.view.View) view.getParent();
        }
        return view;
    }

    /**
     * Matches the server folder names exactly.
     */
    private static boolean hasFolder(Mailbox.Account account, String name) {
        for (Mailbox.Folder folder : account.folders()) {
            if (name.equals(folder.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order for the first EditText; returns null if there is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
