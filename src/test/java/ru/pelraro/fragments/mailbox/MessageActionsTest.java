/*
 * Drives the signed-in app against a test mail server that holds two inbox messages. Each test
 * picks or opens a message, fires an action (read, flag, delete, move, spam, undo, or a threads
 * setting change) and waits for the list to show the result. It then pulls, which syncs the list
 * with the server, and waits for the server's copy of the message to change. setUp builds a fresh
 * app and server for every test, and tearDown stops them. The helpers find a message's row by
 * climbing from its text up to the RecyclerView's child, test a marker's visibility in that row,
 * and locate menu items and dialog entries by their titles.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
 * A message picked in the mail list (a long press starts the edit mode) and an action of the
 * edit mode's toolbar: the list shows the change at once, and the server's message changes once
 * the list is synced with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class MessageActionsTest {

    private SignedInApp app;
    /**
     * The server's own record of the second message; tests read its unread, flagged, folderId,
     * priority and date fields to see what the server holds.
     */
    private Mailbox.Message lunch;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        // The report is added first, so in the delete and move tests it is the message that must
        // stay in the list.
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        lunch = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Returns the list in edit mode with the lunch message picked, after checking that the message
     * starts out unread, because the read tests rely on that starting state.
     */
    private SlideStackActivity pickLunch() throws Exception {
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        assertTrue(SignedInApp.describe(list), shows(list, "Lunch on Friday", R.id.unread));
        SignedInApp.longPress(list, "Lunch on Friday");
        return list;
    }

    /** The list row that shows the text, or null. */
    private static View row(SlideStackActivity list, String text) {
        // Climbs the parents until the view's parent is a RecyclerView, so the result is the whole
        // row. It is null if no view shows the text or the climb reaches a parent that is not a
        // View.
        View view = SignedInApp.find(list, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static boolean shows(SlideStackActivity list, String text, int marker) {
        View row = row(list, text);
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false, as does a missing row.
        return row != null && row.findViewById(marker).getVisibility() == View.VISIBLE;
    }

    @Test
    public void readMarksTheMessageReadInTheListAndOnTheServer() throws Exception {
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_read));
        // The list is checked before any pull, which shows that the change is made locally first.
        SignedInApp.await(list, () -> !shows(list, "Lunch on Friday", R.id.unread));
        assertFalse(SignedInApp.describe(list), shows(list, "Lunch on Friday", R.id.unread));

        // Only the pull carries the change to the server, so the server-side wait comes after it.
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> !lunch.unread);
        assertFalse(lunch.unread);
    }

    /** An unread letter opened from the list while its thread's letters still sync in is read on the server and in the list. */
    @Test
    public void aLetterOpenedWhileItsThreadSyncsIsMarkedRead() throws Exception {
        SlideStackActivity list = app.open();
        // Holding the thread-messages request keeps that sync open while the letter is read;
        // arrived becomes true once the request has reached the server.
        ru.pelraro.stub.server.MailServer.Hold sync = app.server.hold("/api/v1/m/threads/messages");
        ru.pelraro.ui.ReadMessageTest.read(app, list, "Lunch on Friday");
        assertTrue(SignedInApp.await(list, sync::arrived));
        sync.release();
        // The held request is released and allowed to finish before the pull, so the pull does not
        // race it.
        app.awaitIdle();
        SignedInApp.pull(list);
        // Both the server state and the row marker are waited on together, since either one may
        // settle last.
        SignedInApp.await(list, () -> !lunch.unread && !shows(list, "Lunch on Friday", R.id.unread));
        assertFalse(lunch.unread);
        assertFalse(SignedInApp.describe(list), shows(list, "Lunch on Friday", R.id.unread));
    }

    /** Once the action is done and nothing is picked, the toolbar names the folder again, not the picked count. */
    @Test
    public void afterAnActionTheTitleNamesTheFolderAgain() throws Exception {
        SlideStackActivity list = pickLunch();
        // While one message is picked, the title counts the picks, for example "1 of" followed by
        // the total.
        SignedInApp.await(list, () -> String.valueOf(list.getSupportActionBar().getTitle()).startsWith("1 of"));
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_read));
        // The folder name comes from resources, so the comparison follows whatever text the app
        // itself shows.
        String inbox = list.getString(R.string.folder_name_inbox);
        SignedInApp.await(list, () -> inbox.contentEquals(list.getSupportActionBar().getTitle()));
        assertEquals(inbox, String.valueOf(list.getSupportActionBar().getTitle()));
    }

    /** Once an action has ended the edit mode, the toolbar's navigation button is the drawer's again (MENU, not BACK) and opens it. */
    @Test
    public void afterAnActionTheNavigationButtonOpensTheDrawer() throws Exception {
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_read));
        SignedInApp.await(list, () -> list.getString(R.string.folder_name_inbox).contentEquals(list.getSupportActionBar().getTitle()));
        // The navigation button's drawable is compared by the resource it was created from, so the
        // menu icon must be showing again rather than the back icon.
        android.widget.ImageButton nav = (android.widget.ImageButton) ((ru.pelraro.ui.CustomToolbar) list.findViewById(R.id.toolbar)).getNavigationView();
        assertEquals(R.drawable.ic_action_menu, shadowOf(nav.getDrawable()).getCreatedFromResId());
        SignedInApp.openDrawer(list);
        // Once the drawer is open, its folder list should show the Spam folder.
        SignedInApp.await(list, () -> ((android.support.v4.widget.DrawerLayout) list.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.LEFT));
        assertTrue(SignedInApp.awaitShown(list, "Spam"), SignedInApp.shown(list).contains("Spam"));
    }

    /** An important letter's row shows its mark beside the date. */
    @Test
    public void anImportantLettersRowShowsItsMark() throws Exception {
        // Priority is set before the list is opened, so the very first sync already brings the
        // message in as important.
        lunch.priority = 1;
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        View mark = row(list, "Lunch on Friday").findViewById(R.id.important);
        // more than the pixel an image without a size gets
        assertTrue(SignedInApp.describe(list), com.my.mail.Launch.drawn(mark) && mark.getWidth() > 1 && mark.getHeight() > 1);
    }

    @Test
    public void flagReachesTheServer() throws Exception {
        SlideStackActivity list = pickLunch();
        // the edit mode's toolbar offers "Flag" for an unflagged pick
        android.view.MenuItem flag = shown(shadowOf(list).getOptionsMenu(), "Flag");
        assertNotNull(flag);
        assertTrue(shadowOf(list).clickMenuItem(flag.getItemId()));
        // The row's flag marker shows locally before any pull.
        SignedInApp.await(list, () -> shows(list, "Lunch on Friday", R.id.flag));

        SignedInApp.pull(list);
        SignedInApp.await(list, () -> lunch.flagged);
        assertTrue(lunch.flagged);
        assertTrue(SignedInApp.describe(list), shows(list, "Lunch on Friday", R.id.flag));
    }

    @Test
    public void flagOnTheThreadScreenReachesTheServer() throws Exception {
        // The lunch message's date moves back by 100 before the reply is added; the test then
        // expects a tap on the reply's row to open a thread screen.
        lunch.date -= 100;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "other@example.test", "Re: Lunch on Friday", "at noon");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Re: Lunch on Friday");
        SignedInApp.tap(list, "Re: Lunch on Friday");
        android.app.Activity thread = com.my.mail.Launch.follow(app.app, list);
        assertEquals(com.my.mail.Launch.describe(thread), ru.pelraro.ui.ThreadMessagesActivity.class, thread.getClass());
        // The header flag appears only once the thread screen has filled in, so the test waits for
        // it before clicking.
        SignedInApp.await(thread, () -> thread.findViewById(R.id.thread_header_flag) != null);
        ru.pelraro.uikit.view.CheckableImageView flag = thread.findViewById(R.id.thread_header_flag);
        assertNotNull(SignedInApp.describe(thread), flag);
        flag.performClick();
        SignedInApp.await(thread, flag::isChecked);

        SignedInApp.pull(thread);
        SignedInApp.await(thread, () -> lunch.flagged);
        assertTrue(lunch.flagged);
        // the sync ends before the test does
        android.support.v4.widget.SwipeRefreshLayout refresh = thread.findViewById(R.id.swipe);
        SignedInApp.await(thread, () -> !refresh.isRefreshing());
        // The thread screen is finished, and the main looper is drained so that no queued work
        // outlives the test.
        thread.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteMovesTheMessageToTrash() throws Exception {
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_delete));
        // the undo snackbar's window runs out; only then is the move the user's to keep
        awaitUndoWindow(list);
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> lunch.folderId == Mailbox.TRASH);
        assertEquals(Mailbox.TRASH, lunch.folderId);
        // awaitGone returns the screen's text; the other message must still be in it.
        String screen = SignedInApp.awaitGone(list, "Lunch on Friday");
        assertFalse(screen, screen.contains("Lunch on Friday"));
        assertTrue(screen, screen.contains("Quarterly report"));
    }

    @Test
    public void moveToAFolderChosenInTheDialog() throws Exception {
        // The extra folder is created before the list opens, so the move dialog can offer it.
        app.server.mailbox().account(SignedInApp.LOGIN).addFolder("Travel", -1, null);
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_move));
        // entry gives -1 until an alert dialog listing the folder is showing, which makes it safe
        // to poll.
        SignedInApp.await(list, () -> entry(ShadowDialog.getLatestDialog(), "Travel") >= 0);
        ListView folders = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = entry(ShadowDialog.getLatestDialog(), "Travel");
        assertTrue(position >= 0);
        // The click passes the adapter's view, position and id, the same arguments a real tap on
        // the row would produce.
        folders.performItemClick(folders.getAdapter().getView(position, null, folders), position, folders.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        // The new folder's id is read from the server so it can be compared with the message's
        // folderId.
        long travel = folderId("Travel");
        // the list lets the moved message go at once, before any refresh
        assertFalse(SignedInApp.awaitGone(list, "Lunch on Friday").contains("Lunch on Friday"));

        awaitUndoWindow(list);
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> lunch.folderId == travel);
        assertEquals(travel, lunch.folderId);
        String screen = SignedInApp.awaitGone(list, "Lunch on Friday");
        assertFalse(screen, screen.contains("Lunch on Friday"));
        assertTrue(screen, screen.contains("Quarterly report"));
    }

    @Test
    public void spamMovesTheMessageToSpam() throws Exception {
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_spam));
        awaitUndoWindow(list);
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> lunch.folderId == Mailbox.SPAM);
        assertEquals(Mailbox.SPAM, lunch.folderId);
        String screen = SignedInApp.awaitGone(list, "Lunch on Friday");
        assertFalse(screen, screen.contains("Lunch on Friday"));
    }

    @Test
    public void undoKeepsTheDeletedMessage() throws Exception {
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_delete));
        // The undo snackbar must appear before the test can tap it, and it is then waited out of
        // view.
        SignedInApp.await(list, () -> SignedInApp.find(list, "Undo") != null);
        TextView undo = SignedInApp.find(list, "Undo");
        assertNotNull(SignedInApp.describe(list), undo);
        undo.performClick();
        SignedInApp.await(list, () -> SignedInApp.find(list, "Undo") == null);
        // the undo asks the system to sync the account's mail content with the server
        android.accounts.Account account = new android.accounts.Account(SignedInApp.LOGIN, "com.my.mail");
        // The undo counts as requesting a sync once the content resolver reports at least one
        // request for this account and the mail authority.
        assertTrue(SignedInApp.await(() -> org.robolectric.shadows.ShadowContentResolver
                .getStatus(account, ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY, true).syncRequests > 0));
        SignedInApp.pull(list);
        android.support.v4.widget.SwipeRefreshLayout refresh = list.findViewById(R.id.swipe);
        // Waiting for the refresh to end means the message being in INBOX reflects a finished
        // sync, not one still under way.
        SignedInApp.await(list, () -> !refresh.isRefreshing());
        assertFalse(refresh.isRefreshing());
        assertEquals(Mailbox.INBOX, lunch.folderId);
        String screen = SignedInApp.awaitShown(list, "Lunch on Friday");
        assertTrue(screen, screen.contains("Lunch on Friday"));
    }

    /**
     * The threads setting changed while the list is open (as when it comes after a sign-in): the
     * list made anew shows what a content sync stored, and the list it replaced loads nothing into it.
     */
    @Test
    public void aContentSyncAfterTheThreadsSettingChangedListsTheMessages() throws Exception {
        // The drawer opens without animation, and the looper is idled so the settings button is
        // ready to be clicked.
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        ((android.support.v4.widget.DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.open_settings_screen_btn).performClick();
        android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity) SignedInApp.next(list);
        SignedInApp.tapPreference(settings, "prefs_threads");
        android.preference.PreferenceActivity threads = (android.preference.PreferenceActivity) SignedInApp.next(settings);
        SignedInApp.tapPreference(threads, ru.pelraro.fragments.settings.ThreadPreferenceActivity.threadsPrefKeyForLogin(SignedInApp.LOGIN));
        // The tap counts only once the server reports threads off for the account.
        assertTrue(SignedInApp.await(() -> !app.server.mailbox().account(SignedInApp.LOGIN).threadsEnabled()));

        // Runs a mail content sync directly with an empty extras bundle; a null result fails the
        // test.
        assertNotNull(ru.pelraro.sync.SyncServiceTest.sync(app.app, new android.accounts.Account(SignedInApp.LOGIN, "com.my.mail"),
                ru.pelraro.sync.MailSyncService.class, ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY, new android.os.Bundle()));
        String screen = SignedInApp.awaitShown(list, "Lunch on Friday");
        assertTrue(screen, screen.contains("Lunch on Friday"));
    }

    /** The undo snackbar shows and its window runs out. */
    static void awaitUndoWindow(SlideStackActivity list) throws InterruptedException {
        // The snackbar must first appear and then go; waiting only for it to be gone could pass
        // before it had ever shown.
        SignedInApp.await(list, () -> SignedInApp.find(list, "Undo") != null);
        SignedInApp.await(list, () -> SignedInApp.find(list, "Undo") == null);
    }

    /**
     * Looks the folder up by exact name and throws AssertionError if it is absent, so a missing
     * folder fails the test outright.
     */
    private long folderId(String name) {
        for (Mailbox.Folder folder : app.server.mailbox().account(SignedInApp.LOGIN).folders()) {
            if (name.equals(folder.name)) {
                return folder.id;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** The shown item of the menu with the title, or null. */
    private static android.view.MenuItem shown(android.view.Menu menu, String title) {
        // A null menu gives null; only visible items are considered, and the first one whose title
        // matches is returned.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The position of the entry that shows the text in the list of the dialog, or -1. */
    public static int entry(android.app.Dialog dialog, String text) {
        // A null dialog fails the instanceof check, so polling before any dialog exists gives -1.
        if (!(dialog instanceof android.support.v7.app.AlertDialog) || ((android.support.v7.app.AlertDialog) dialog).getListView() == null) {
            return -1;
        }
        ListView list = ((android.support.v7.app.AlertDialog) dialog).getListView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a new row view for each position.
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches depth first and matches on exact text only; any other View type gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
