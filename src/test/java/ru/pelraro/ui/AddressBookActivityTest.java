/*
 * Checks the address book and the address suggestions against contacts that the contacts sync
 * stored. Before each test an account is signed in against a started stub server, and reading
 * contacts is allowed. The sync service's shared adapter is also cleared, so the sync uses this
 * test's application. After each test the request arbiter is stopped and the server is shut down.
 * Each test adds a contact on the server and runs one contacts sync through SyncServiceTest.sync.
 * It then polls the screen's views on the main looper until the contact shows.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import ru.pelraro.SignedInAccount;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.sync.SyncServiceTest;
import ru.pelraro.stub.server.MailServer;

/**
 * Picking a recipient in the address book of a signed-in account: the server's contacts (as the
 * contacts sync stored them) are listed, and the one picked goes back to the caller (the composer) with its email and name.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookActivityTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        SignedInAccount.signIn(app, server, LOGIN, "secret");
        // Both screens read contacts, so read permission is granted on the shadow application
        // before they start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Without this, the sync would run with an adapter made for an earlier test's application.
        SyncServiceTest.forgetAdapter();
    }

    @After
    public void tearDown() {
        // The arbiter is stopped first, waiting up to ten seconds, and only then the server it may
        // still be sending to.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void pickingAContactReturnsItsEmailToTheComposer() throws Exception {
        server.mailbox().account(LOGIN).addContact("ann@other.test", "Ann Smith");
        // The sync's result is not checked here; a sync that stored nothing shows up as a missing
        // row in the wait below.
        SyncServiceTest.sync(app, new Account(LOGIN, Authenticator.ACCOUNT_TYPE));

        AddressBookActivity activity = Robolectric.buildActivity(AddressBookActivity.class, new Intent(app, AddressBookActivity.class))
                .setup().get();
        // waitForRow returns null after a minute without the row, which the next assertion
        // reports.
        View row = waitForRow(activity, "ann@other.test");
        assertNotNull("no row of the contact", row);
        row.performClick();
        // The click's work is posted to the main looper, so the looper is idled before the finish
        // state and result are read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The picked contact comes back in the contact_email and contact_display_name extras of a
        // RESULT_OK intent.
        assertEquals("ann@other.test", shadow.getResultIntent().getStringExtra("contact_email"));
        assertEquals("Ann Smith", shadow.getResultIntent().getStringExtra("contact_display_name"));
    }

    @Test
    public void typingPartOfANameSuggestsTheContactsEmail() throws Exception {
        server.mailbox().account(LOGIN).addContact("ann@other.test", "Ann Smith");
        SyncServiceTest.sync(app, new Account(LOGIN, Authenticator.ACCOUNT_TYPE));
        Intent newFilter = new Intent("com.my.mail.action.ADD_FILTER").setPackage(app.getPackageName())
                .putExtra("account_name", LOGIN);
        // The filter screen is found by its action, and setting the resolved class name makes the
        // intent explicit before the activity is built from it.
        newFilter.setClassName(app, app.getPackageManager().resolveActivity(newFilter, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(FilterActivity.class, newFilter).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first AutoCompleteTextView in the view tree is taken as the sender field that the
        // test types into.
        android.widget.AutoCompleteTextView from = (android.widget.AutoCompleteTextView) findAutoComplete(screen.getWindow().getDecorView());

        from.setText("ann");
        List<String> suggested = new java.util.ArrayList<>();
        // Suggestions arrive in the background. Each pass idles the main looper, builds every row
        // the adapter has and gathers its texts. The loop stops at the first pass that finds any
        // text, or after a minute.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && suggested.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            android.widget.ListAdapter adapter = from.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                View row = adapter.getView(p, null, (ViewGroup) screen.getWindow().getDecorView());
                collectTexts(row, suggested);
            }
            Thread.sleep(20);
        }

        assertTrue(String.valueOf(suggested), suggested.contains("ann@other.test"));
    }

    /**
     * Walks the tree depth first and returns the first AutoCompleteTextView, or null when there is
     * none.
     */
    private static View findAutoComplete(View view) {
        if (view instanceof android.widget.AutoCompleteTextView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findAutoComplete(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds the text of every TextView under the view, depth first; views that are neither a
     * TextView nor a group add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The clickable row of the list showing the text, once the list has it. */
    private static View waitForRow(Activity activity, String text) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // A RecyclerView only creates child views for rows inside its laid-out area, so each
            // pass measures and lays it out at 480 by 2000 pixels before looking at its children.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            // Only direct children are returned, so the match is the whole row view, the one that
            // gets clicked.
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                if (shows(child, text)) {
                    return child;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * True when some TextView under the view has exactly this text; contentEquals compares
     * characters, so styled text with the same characters still matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
