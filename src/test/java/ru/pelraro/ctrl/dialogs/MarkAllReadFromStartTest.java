/*
 * Signs an account in to a local MailServer whose inbox holds two messages, and publishes a promo
 * plate through the server's config whose button asks to mark all as read. It then drives the mail
 * list: the plate's button is tapped, the confirmation's positive button is pressed, and the
 * server's inbox must end with no unread message. The offline sync the app requests is then run by
 * hand with its recorded extras, after which the first message's row must lose its unread mark.
 * SignedInApp.await polls for the results that arrive from other threads.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.my.mail.ContentAccounts;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.StartConfiguration;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;

/**
 * Mark all read: the mail list's plate whose button marks the folder read asks for a
 * confirmation (MarkAllAsReadDialog); confirmed, every message of the server's inbox is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class MarkAllReadFromStartTest {

    private static final String LOGIN = "user@example.test";

    private Application app;
    private MailServer server;
    private Mailbox.Account account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        // The account handle is kept so unread() can read the server's inbox directly.
        account = server.addAccount(LOGIN, "secret");
        server.addMessage(LOGIN, Mailbox.INBOX, "a@example.test", "Hello there", "text");
        server.addMessage(LOGIN, Mailbox.INBOX, "b@example.test", "Second hello", "text");
        ContentAccounts.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theConfirmedPlateButtonMarksTheInboxReadOnTheServer() throws Exception {
        // Builds a custom plate with one text and one action button whose payload names
        // mark_all_as_read; the button's title is what the test searches for.
        JSONObject plate = new JSONObject().put("id", "read_all").put("type", "custom")
                .put("rules", new JSONArray().put(new JSONObject().put("type", "counter").put("event", "impression")
                        .put("period", "ever").put("max", 3)))
                .put("texts", new JSONArray().put(new JSONObject().put("body", "Too much unread mail?").put("color", "#000000")))
                .put("buttons", new JSONArray().put(new JSONObject().put("type", "action").put("title", "Read them all")
                        .put("payload", new JSONObject().put("action", "mark_all_as_read"))
                        .put("fill-color", "#ffffff").put("text-color", "#000000")));
        server.setConfigSection("promo", new JSONObject().put("plates", new JSONArray().put(plate)));
        // Loads the start configuration after the promo section is set, so the list started next
        // can offer the plate.
        StartConfiguration.load(app);
        Activity list = ContentAccounts.start(app);
        // The plate appears only after the list loads, so the button is polled for before it is
        // used.
        SignedInApp.await(() -> button(list.getWindow().getDecorView(), "Read them all") != null);
        Button readAll = button(list.getWindow().getDecorView(), "Read them all");
        assertNotNull(ContentAccounts.describe(list), readAll);

        readAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is taken as the shadow's latest dialog once it shows, not looked up by
        // fragment tag.
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // It must be the support AlertDialog, so that its positive button can be fetched.
        assertTrue(String.valueOf(confirm), confirm instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server marks the messages asynchronously; polls until no inbox message is unread.
        SignedInApp.await(() -> unread() == 0);
        assertEquals(0, unread());

        // the offline sync the dialog asked for, run by the system: the open list shows the rows read
        android.accounts.Account account = new android.accounts.Account(LOGIN, "com.my.mail");
        // Waits until the app has requested a sync for the account on the offline authority, then
        // runs OfflineSyncService with the extras of that request.
        assertTrue(SignedInApp.await(() -> org.robolectric.shadows.ShadowContentResolver.getStatus(account, "com.my.mailbox.offline") != null));
        assertNotNull(ru.pelraro.sync.SyncServiceTest.sync(app, account, ru.pelraro.sync.OfflineSyncService.class, "com.my.mailbox.offline",
                org.robolectric.shadows.ShadowContentResolver.getStatus(account, "com.my.mailbox.offline").syncExtras));
        SignedInApp.await(() -> !unreadMarkShown(list));
        assertFalse(ContentAccounts.describe(list), unreadMarkShown(list));
    }

    private static boolean unreadMarkShown(Activity list) {
        // Finds the view showing the first message's subject and climbs to the ancestor whose
        // parent is the RecyclerView, which is the whole row.
        View row = SignedInApp.find(list, "Hello there");
        while (row != null && !(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        // A row that is not found counts as still marked, so the wait above cannot pass on a list
        // that has lost the row.
        return row == null || row.findViewById(com.my.mail.R.id.unread).getVisibility() == View.VISIBLE;
    }

    private int unread() {
        int unread = 0;
        // Counts from the server's model, not from the app, so the number shows what the server
        // has applied.
        for (Mailbox.Message message : account.inFolder(Mailbox.INBOX)) {
            unread += message.unread ? 1 : 0;
        }
        return unread;
    }

    private static Button button(View view, String text) {
        // Matches only a shown Button whose text equals the given text; contentEquals compares
        // against the CharSequence the button holds.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Searches depth-first; the first match wins, and the result is null if nothing matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
