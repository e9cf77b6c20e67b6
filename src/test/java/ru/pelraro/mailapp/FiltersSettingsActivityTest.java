/*
 * Signs one account in against a stub mail server, seeds that account's filters on the server, and
 * opens the filters screen the way the settings do. openFilters starts the account chooser with
 * the FILTERS action and follows the intent it starts. The screen is read by walking the view tree
 * and collecting every TextView's text, idling the main looper and retrying for up to 60 seconds.
 * The editor is not launched by clicks: started intents are only recorded, so the tests resolve
 * each one to FilterActivity and build it themselves. Each test then polls the server's mailbox
 * until the change arrives.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.SignedInAccount;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

/**
 * The mail filters of a signed-in account, opened from the settings as the app does (the account
 * chooser with the filters action): the server's filters are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersSettingsActivityTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        // The app is pointed at this server before signing in.
        server.pointApp(app);
        SignedInAccount.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theServersFiltersAreListed() throws Exception {
        // The from-address is what the tests look for on screen; filter "f1" is the id the server
        // requests must carry.
        Mailbox.Filter filter = new Mailbox.Filter("f1");
        filter.name = "Invoices";
        filter.fromContains.add("billing@shop.test");
        server.mailbox().account(LOGIN).addFilter(filter);

        Activity filters = openFilters();

        assertTrue(filters instanceof FiltersSettingsActivity);
        // waitForText returns every text on the screen, so the assertion message shows the whole
        // screen if the address is missing.
        List<String> shown = waitForText(filters, "billing@shop.test");
        assertTrue(String.valueOf(shown), shown.contains("billing@shop.test"));
    }

    @Test
    public void editingAFilterChangesItOnTheServer() throws Exception {
        Mailbox.Filter filter = new Mailbox.Filter("f1");
        filter.fromContains.add("billing@shop.test");
        server.mailbox().account(LOGIN).addFilter(filter);
        Activity filters = openFilters();
        waitForText(filters, "billing@shop.test");

        // The edit click only records an intent; the test checks its action and builds the editor
        // from it.
        filters.findViewById(R.id.filter_edit).performClick();
        Intent edit = shadowOf(filters).getNextStartedActivity();
        assertEquals("com.my.mail.action.EDIT_FILTER", edit.getAction());
        // Resolving through the package manager checks that the manifest maps the EDIT_FILTER
        // action to FilterActivity.
        ResolveInfo editor = app.getPackageManager().resolveActivity(edit, 0);
        assertEquals(FilterActivity.class.getName(), editor.activityInfo.name);
        Activity filterScreen = Robolectric.buildActivity(FilterActivity.class, edit).setup().get();
        waitForText(filterScreen, "billing@shop.test");
        // Toggling mark-as-read and saving should change only that flag on the server.
        filterScreen.findViewById(R.id.mark_as_read_container).performClick();
        shadowOf(filterScreen).clickMenuItem(R.id.toolbar_action_save_filter);
        // Polls for up to 60 seconds, idling the main looper every 20 ms, until the server's first
        // filter has markRead set.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !server.mailbox().account(LOGIN).filters().get(0).markRead; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Mailbox.Filter onServer = server.mailbox().account(LOGIN).filters().get(0);
        assertTrue(onServer.markRead);
        // The from-address kept its value, so the edit sent the unchanged field along with the new
        // flag.
        assertEquals(Collections.singletonList("billing@shop.test"), onServer.fromContains);
        assertEquals("f1", server.lastRequest("/api/v1/filters/edit").param("id"));
    }

    @Test
    public void deletingAFilterRemovesItFromTheServerAndTheList() throws Exception {
        Mailbox.Filter filter = new Mailbox.Filter("f1");
        filter.fromContains.add("billing@shop.test");
        server.mailbox().account(LOGIN).addFilter(filter);
        Activity filters = openFilters();
        waitForText(filters, "billing@shop.test");

        // The delete control is found by the text of
        // R.string.mailbox_delete_web_view_dialog_title, and Launch.describe supplies the screen
        // contents if the tap finds nothing.
        assertTrue(com.my.mail.Launch.describe(filters), com.my.mail.Launch.tap(filters.getWindow().getDecorView(), app.getString(R.string.mailbox_delete_web_view_dialog_title)));
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !server.mailbox().account(LOGIN).filters().isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(server.mailbox().account(LOGIN).filters().isEmpty());
        assertEquals("f1", server.lastRequest("/api/v1/filters/remove").param("id"));
        // The list is seeded with the address so that the loop below runs at least once; each pass
        // takes one snapshot and ends when the address is gone or 60 seconds have passed.
        List<String> shown = new ArrayList<>(Collections.singletonList("billing@shop.test"));
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && shown.contains("billing@shop.test"); ) {
            shown = waitForText(filters, "billing@shop.test", 1);
        }
        assertTrue(String.valueOf(shown), !shown.contains("billing@shop.test"));
    }

    @Test
    public void aNewFilterAppearsOnTheServerWithItsFields() throws Exception {
        Activity filters = openFilters();
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) filters.findViewById(R.id.toolbar);
        // The toolbar's new-filter action, like the edit button, only records an ADD_FILTER
        // intent.
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_action_new_filter, 0);
        Intent add = shadowOf(filters).getNextStartedActivity();
        assertEquals("com.my.mail.action.ADD_FILTER", add.getAction());
        ResolveInfo editor = app.getPackageManager().resolveActivity(add, 0);
        assertEquals(FilterActivity.class.getName(), editor.activityInfo.name);
        Activity newFilter = Robolectric.buildActivity(FilterActivity.class, add).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The first EditText in the editor's view tree is used as the from-address field.
        android.widget.EditText from = findEditText(newFilter.getWindow().getDecorView());
        // The trailing space does not reach the server: the final assertion expects the bare
        // address.
        from.setText("billing@shop.test ");
        // "moveTo" opens a folder dialog whose list fills in later; the loop waits up to 60
        // seconds for the latest dialog to contain a ListView with at least one row.
        newFilter.findViewById(R.id.moveTo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView folders = null;
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && folders == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.ListView list = latest == null ? null : findList(latest.getWindow().getDecorView());
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                folders = list;
            }
            Thread.sleep(20);
        }
        assertTrue("no folders to choose", folders != null);
        // the first folder of the list, the inbox
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, folders.getAdapter().getItemId(0));
        // Idling after the folder pick lets the choice reach the editor before save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(newFilter).clickMenuItem(R.id.toolbar_action_save_filter);
        // Waits up to 60 seconds for the saved filter to appear on the server.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && server.mailbox().account(LOGIN).filters().isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, server.mailbox().account(LOGIN).filters().size());
        assertEquals(Collections.singletonList("billing@shop.test"), server.mailbox().account(LOGIN).filters().get(0).fromContains);
    }

    /**
     * Depth-first search in child order; returns the first ListView found, or null if none exists.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first search, for the first EditText.
     */
    private static android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Settings' "filters": the account chooser with the filters action, which opens the account's filters. */
    private Activity openFilters() {
        // The chooser is addressed by class name, with the FILTERS action passed in the
        // R.string.extra_action extra.
        Intent intent = new Intent().setClassName(app, "ru.pelraro.mailapp.ChooseAccountActivity")
                .putExtra(app.getString(R.string.extra_action), "FILTERS");
        Activity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, intent).setup().get();
        // Right after setup the chooser has already started the filters screen, since only one
        // account is signed in and no row needs to be tapped.
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(FiltersSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the chooser's own intent so that whatever extras the chooser
        // put there reach it.
        return Robolectric.buildActivity(FiltersSettingsActivity.class, next).setup().get();
    }

    /**
     * Repeats one-try snapshots until the text shows or 60 seconds pass, and returns the last
     * snapshot, which may still lack the text, so callers assert on it.
     */
    static List<String> waitForText(Activity activity, String text) throws InterruptedException {
        // by time, not by tries: a loaded machine needs more of them
        List<String> shown = waitForText(activity, text, 1);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !shown.contains(text); ) {
            shown = waitForText(activity, text, 1);
        }
        return shown;
    }

    /** What the screen shows once it shows the text, or after the given number of tries. */
    static List<String> waitForText(Activity activity, String text, int tries) throws InterruptedException {
        // Each try idles the main looper, collects a fresh snapshot and sleeps 20 ms; with tries 0
        // the list comes back empty.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tries && !shown.contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            texts(activity.getWindow().getDecorView(), shown);
            Thread.sleep(20);
        }
        return shown;
    }

    /**
     * Collects texts depth-first. An EditText is a TextView, so typed input is included; views
     * that are neither TextView nor ViewGroup add nothing.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
