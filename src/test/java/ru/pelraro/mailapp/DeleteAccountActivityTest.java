/*
 * Signs in a password account and a phone (SMS) account against a stub server, then deletes the
 * phone account's mailbox from the settings. openFromSettings opens the "delete_account" entry,
 * checks that the password account's row starts nothing, and follows the phone row to the delete
 * screen. confirmDeletion presses delete and OK; the test then types the code into the code field
 * that appears. A correct code must remove the mailbox on the server and, as onDevice shows, the
 * account from the device. A wrong code must leave both, reset the field and keep the screen open.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.settings.FromDrawer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * Deleting the mailbox from the settings: the account chooser offers it for the phone account
 * only and leads to its delete screen; the code the server sends confirms it, and the mailbox is gone from the server
 * and the account from the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class DeleteAccountActivityTest {

    /**
     * The account signed in with the SMS type; its row is the only one in the chooser that leads
     * anywhere.
     */
    private static final String LOGIN = "phone@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        // Authenticator.Type.SMS makes this a phone account, unlike the password sign-in above it.
        SignedInApp.signIn(app, server, LOGIN, "secret", Authenticator.Type.SMS);
    }

    @After
    public void stop() {
        // The arbiter is stopped, waiting at most ten seconds, before the server it talks to.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private Activity openFromSettings() throws Exception {
        Activity chooser = FromDrawer.entry(app, "delete_account");
        assertTrue(chooser instanceof ChooseAccountActivity);
        ListView accounts = (ListView) chooser.findViewById(R.id.listView);
        // the mailbox of a phone account can be deleted here; the other account's row does nothing
        tap(accounts, "user@example.test");
        // Robolectric's getNextStartedActivity consumes the recorded intent, so checking for null
        // here, before the next tap, covers only the first tap.
        assertNull(shadowOf(chooser).getNextStartedActivity());
        tap(accounts, LOGIN);
        return SignedInApp.next(chooser);
    }

    /**
     * Scans the adapter for a MailboxProfile with this login and clicks it through
     * performItemClick, using a freshly built row view; items of other types are skipped. Fails
     * with an AssertionError if no row matches.
     */
    private static void tap(ListView list, String login) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MailboxProfile && login.equals(((MailboxProfile) item).getLogin())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row of " + login);
    }

    /** The delete button, then OK in the dialog that asks whether to delete. */
    private static void confirmDeletion(Activity delete) {
        delete.findViewById(R.id.delete_account_btn).performClick();
        // The looper is idled so that the confirm dialog is actually shown before getLatestDialog
        // reads it; the idle after OK lets the deletion request start.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * True while the device account store still holds an ACCOUNT_TYPE account named LOGIN.
     */
    private boolean onDevice() {
        for (Account account : Authenticator.getAccountStore(app).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            if (account.name.equals(LOGIN)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theConfirmedDeletionRemovesTheMailboxAndTheAccount() throws Exception {
        Activity delete = openFromSettings();
        assertTrue(delete instanceof DeleteAccountActivity);
        // The delete screen learns which account to delete only from the "account_login" extra.
        assertEquals(LOGIN, delete.getIntent().getStringExtra("account_login"));

        confirmDeletion(delete);
        // The code field appears once the server has sent a code; the code it last sent to the
        // account's phone is then typed, and nothing is pressed after typing, so the input alone
        // must submit it.
        assertTrue(SignedInApp.waitFor(() -> delete.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE));
        ((EditText) delete.findViewById(R.id.code_text)).setText(server.lastCode(server.mailbox().account(LOGIN).phone));

        // The mailbox must disappear on the server before the device account is removed, and the
        // screen must then be finishing.
        assertTrue(SignedInApp.waitFor(() -> server.mailbox().account(LOGIN) == null));
        assertTrue(SignedInApp.waitFor(() -> !onDevice()));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void aWrongCodeKeepsTheMailbox() throws Exception {
        DeleteAccountActivity delete = (DeleteAccountActivity) openFromSettings();
        confirmDeletion(delete);
        assertTrue(SignedInApp.waitFor(() -> delete.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE));

        ((EditText) delete.findViewById(R.id.code_text)).setText("9999");

        // "9999" was typed into the code field; the test waits until the server has received the
        // confirm request for it.
        assertTrue(SignedInApp.waitFor(() -> server.lastRequest("/api/v1/user/delete/confirm") != null));
        // The field is cleared and the loading dialog is gone only after the rejection has been
        // handled, so waiting for both keeps the checks below from running while the request is
        // still in flight.
        assertTrue(SignedInApp.waitFor(() -> ((EditText) delete.findViewById(R.id.code_text)).length() == 0
                && delete.getSupportFragmentManager().findFragmentByTag("loading_progress_dialog") == null));
        // After a rejection the user can retry: the code field stays visible and the screen stays
        // open.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.code_layout).getVisibility());
        assertFalse(delete.isFinishing());
        assertNotNull(server.mailbox().account(LOGIN));
        assertTrue(onDevice());
    }
}
