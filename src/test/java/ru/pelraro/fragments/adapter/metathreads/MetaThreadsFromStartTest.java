package ru.pelraro.fragments.adapter.metathreads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Meta-threads (social, newsletters, promo) are turned on for an account by the downloaded
 * configuration's "metathreads" section, by the domain of the account's name. With them off, the
 * social messages are in the inbox as usual.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class MetaThreadsFromStartTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Mailbox.Message social(String from, String subject) {
        Mailbox.Message message = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, from, subject, subject);
        message.category = "social";
        return message;
    }

    /** Serves the metathreads section with the given domain patterns and loads it as the app does at start. */
    private Configuration serveMetaThreads(String forceEnabled, String forceDisabled, String useUiFlag, String policy)
            throws Exception {
        app.server.setConfigValue("metathreads", new JSONObject()
                .put("folders", new JSONArray().put(500011L).put(500013L).put(500012L))
                .put("status", new JSONObject().put("force_enabled", forceEnabled).put("force_disabled", forceDisabled)
                        .put("use_ui_flag", useUiFlag).put("default_policy", policy))
                .put("colors", new JSONObject())
                .put("show_new_counter", true));
        SignedInApp.loadConfiguration(app.app);
        ConfigurationRepository repository = ConfigurationRepository.from(app.app);
        // the loaded configuration is taken in on the main thread, after the load is done
        SignedInApp.waitFor(() -> repository.getConfiguration().getMetaThreadsFolderId().size() == 3);
        return repository.getConfiguration();
    }

    @Test
    public void withMetaThreadsOffTheSocialMessagesAreInTheInbox() throws Exception {
        Mailbox.Message first = social("news@network.test", "Anna liked your photo");
        first.date -= 100;
        social("news@network.test", "Boris wants to be your friend");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch", "At noon?");
        serveMetaThreads("", "", "", "force_disabled");

        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Anna liked your photo");
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Lunch", "Boris wants to be your friend", "Anna liked your photo")));
        assertFalse(shown.toString(), shown.contains("Social"));
    }

    /**
     * With meta-threads on, the meta folders are in the drawer; choosing one asks the server for
     * its status through the meta-thread (smart) command.
     */
    @Test
    public void theSocialFolderIsAskedForWithTheSmartStatus() throws Exception {
        app.server.mailbox().account(SignedInApp.LOGIN).metaThreadsEnabled = true;
        social("news@network.test", "Anna liked your photo");
        serveMetaThreads("example\\.test", "", "", "force_disabled");

        SlideStackActivity list = app.open();
        String social = app.app.getString(com.my.mail.R.string.folder_name_socials);
        ((android.support.v4.widget.DrawerLayout) list.findViewById(com.my.mail.R.id.drawer_layout))
                .openDrawer(android.view.Gravity.LEFT, false);
        SignedInApp.awaitShown(list, social);
        SignedInApp.tap(list, social);

        assertTrue(SignedInApp.await(list, () -> app.server.lastRequest("/api/v1/m/threads/status/smart") != null
                && "500011".equals(app.server.lastRequest("/api/v1/m/threads/status/smart").param("folder"))));
    }

    /**
     * With meta-threads on, the inbox shows the server's social letters as one meta-thread row
     * (its folder's name, new count and senders' domain) beside the other letters; tapping the row
     * lists its letters.
     */
    @Test
    public void theInboxShowsTheSocialMetaThreadAndItOpensOnItsLetters() throws Exception {
        app.server.mailbox().account(SignedInApp.LOGIN).metaThreadsEnabled = true;
        social("news@network.test", "Anna liked your photo").date -= 100;
        social("news@network.test", "Boris wants to be your friend");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch", "At noon?");
        serveMetaThreads("example\\.test", "", "", "force_disabled");

        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "network.test");
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Social", "network.test", "Lunch")));
        assertTrue(shown.toString(), shown.contains("2 " + list.getResources().getQuantityString(com.my.mail.R.plurals.meta_thread_new, 2)));
        assertFalse(shown.toString(), shown.contains("Anna liked your photo"));

        SignedInApp.tap(list, "network.test");
        SignedInApp.awaitShown(list, "Anna liked your photo");
        shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Anna liked your photo", "Boris wants to be your friend")));
        assertFalse(shown.toString(), shown.contains("Lunch"));
    }

    /** The meta-thread row stands among the letters by the date of its newest letter. */
    @Test
    public void theMetaThreadRowStandsBetweenTheNewerAndTheOlderLetters() throws Exception {
        app.server.mailbox().account(SignedInApp.LOGIN).metaThreadsEnabled = true;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Breakfast", "At eight?").date -= 200;
        social("news@network.test", "Anna liked your photo").date -= 100;
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch", "At noon?");
        serveMetaThreads("example\\.test", "", "", "force_disabled");

        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "network.test");
        List<String> shown = SignedInApp.shown(list);
        assertTrue(shown.toString(), shown.indexOf("Lunch") < shown.indexOf("Social")
                && shown.indexOf("Social") < shown.indexOf("Breakfast") && shown.indexOf("Lunch") >= 0);
    }

    /** The inbox with meta-threads on (by the served patterns) and the Social row shown. */
    private SlideStackActivity openOnTheSocialRow(String forceEnabled, String useUiFlag) throws Exception {
        app.server.mailbox().account(SignedInApp.LOGIN).metaThreadsEnabled = true;
        serveMetaThreads(forceEnabled, "", useUiFlag, "force_disabled");
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "network.test");
        return list;
    }

    /** Answers "Yes" to the dialog shown last. */
    private static void confirm() throws InterruptedException {
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picked in the list's edit mode, "Read" marks the Social row's letters read, on the server too. */
    @Test
    public void markingTheSocialRowReadMarksItsLettersReadOnTheServer() throws Exception {
        Mailbox.Message anna = social("news@network.test", "Anna liked your photo");
        SlideStackActivity list = openOnTheSocialRow("example\\.test", "");
        SignedInApp.longPress(list, "network.test");
        assertTrue(shadowOf(list).clickMenuItem(com.my.mail.R.id.toolbar_thread_action_read));
        confirm();
        assertTrue(SignedInApp.await(list, () -> !anna.unread));
        String screen = SignedInApp.awaitGone(list, "1 new message");
        assertTrue(screen, screen.contains("network.test") && !screen.contains("1 new message"));
    }

    /** Read is the only mark the Social row takes: an unread, flag or unflag mark of it is refused. */
    @Test
    public void theSocialRowTakesNoUnreadOrFlagMark() throws Exception {
        social("news@network.test", "Anna liked your photo");
        openOnTheSocialRow("example\\.test", "");
        CommonDataManager dataManager = CommonDataManager.from(app.app);
        // the selection as the list's edit mode hands it on: no letters, the Social row
        EditorFactory picked = new EditorFactory.ThreadEditorFactory(new String[0]);
        picked.setMetaThreadsInjection(dataManager.getMetaThreadManager().getMetaThreadsFromCache());
        assertTrue(picked.hasMetaThreads());
        assertThrows(UnsupportedOperationException.class, () -> picked.edit(dataManager).unread());
        assertThrows(UnsupportedOperationException.class, () -> picked.edit(dataManager).flag());
        assertThrows(UnsupportedOperationException.class, () -> picked.edit(dataManager).unflag());
    }

    /** The read mark covers the letters up to the row's newest one shown: a letter come since stays unread. */
    @Test
    public void aLetterComeSinceTheRowWasShownStaysUnread() throws Exception {
        Mailbox.Message anna = social("news@network.test", "Anna liked your photo");
        anna.date -= 100;
        SlideStackActivity list = openOnTheSocialRow("example\\.test", "");
        Mailbox.Message boris = social("news@network.test", "Boris wants to be your friend");
        SignedInApp.longPress(list, "network.test");
        assertTrue(shadowOf(list).clickMenuItem(com.my.mail.R.id.toolbar_thread_action_read));
        confirm();
        SignedInApp.pull(list);
        assertTrue(SignedInApp.await(list, () -> !anna.unread));
        assertTrue(boris.unread);
    }

    /**
     * A letter stored since the row was shown (its folder synced after the pulled inbox, whose own
     * sync after that is still under way) stays unread in the app, as on the server, when the row
     * is marked read.
     */
    @Test
    public void aLetterStoredSinceTheRowWasShownStaysUnreadInTheApp() throws Exception {
        // threads off (helper 63): the folder's letters are stored as letters
        app.server.mailbox().account(SignedInApp.LOGIN).setHelperState("63", false);
        Mailbox.Message anna = social("news@network.test", "Anna liked your photo");
        anna.date -= 100;
        SlideStackActivity list = openOnTheSocialRow("example\\.test", "");
        app.awaitIdle();
        social("news@network.test", "Carl shared a post").date -= 50;
        ru.pelraro.stub.server.MailServer.Hold inboxSync = app.server.hold("/api/v1/m/threads/status/smart");
        SignedInApp.pull(list);
        assertTrue(SignedInApp.await(list, inboxSync::arrived));
        Mailbox.Message boris = social("news@network.test", "Boris wants to be your friend");
        ru.pelraro.stub.server.MailServer.Hold folderSync = app.server.hold("/api/v1/m/threads/status/smart");
        inboxSync.release();
        assertTrue(SignedInApp.await(list, folderSync::arrived));
        ru.pelraro.stub.server.MailServer.Hold sync = app.server.hold("/api/v1/m/threads/status/smart");
        folderSync.release();
        assertTrue(SignedInApp.await(list, () -> stored(boris) != null));
        SignedInApp.longPress(list, "network.test");
        assertTrue(shadowOf(list).clickMenuItem(com.my.mail.R.id.toolbar_action_read));
        confirm();
        sync.release();
        assertTrue(SignedInApp.await(list, () -> !stored(anna).isUnread()));
        assertTrue(stored(boris).isUnread());
    }

    /** The letter as the app stores it, or null. */
    private MailMessage stored(Mailbox.Message message) {
        try {
            return MailContentProvider.getMailsDao(app.app).queryBuilder().where().eq(MailMessage._ID, message.id).queryForFirst();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** With avatars and snippets shown, as at first, the Social row is the full row: its folder's icon is drawn. */
    @Test
    public void theSocialRowShowsItsFolderIcon() throws Exception {
        social("news@network.test", "Anna liked your photo");
        SlideStackActivity list = openOnTheSocialRow("example\\.test", "");
        android.view.View row = SignedInApp.find(list, "network.test");
        while (!(row instanceof QuickActionView)) {
            row = (android.view.View) row.getParent();
        }
        assertNotNull(((android.widget.ImageView) row.findViewById(com.my.mail.R.id.icon)).getDrawable());
    }

    /** The Social row's swipe action "delete" moves its letters to the bin, on the server too. */
    @Test
    public void theSocialRowsBinActionMovesItsLettersToTheBin() throws Exception {
        Mailbox.Message anna = social("news@network.test", "Anna liked your photo");
        SlideStackActivity list = openOnTheSocialRow("example\\.test", "");
        android.view.View row = SignedInApp.find(list, "network.test");
        while (!(row instanceof QuickActionView)) {
            row = (android.view.View) row.getParent();
        }
        ((QuickActionView) row).openActions();
        ((android.view.ViewGroup) ((QuickActionView) row).getChildAt(1)).getChildAt(0).performClick();
        confirm();
        assertTrue(SignedInApp.await(list, () -> anna.folderId == Mailbox.TRASH));
        assertFalse(SignedInApp.awaitGone(list, "Social").contains("Social"));
    }

    /** Meta-threads turned off on the threads settings screen: the server stops grouping, the inbox lists the letters. */
    @Test
    public void turningMetaThreadsOffInTheSettingsListsTheLettersInTheInbox() throws Exception {
        social("news@network.test", "Anna liked your photo");
        SlideStackActivity list = openOnTheSocialRow("", "example\\.test");
        ThreadPreferenceActivity threads = openThreadSettings();
        String key = ThreadPreferenceActivity.metaThreadsPrefKeyForLogin(SignedInApp.LOGIN);
        android.preference.CheckBoxPreference option = (android.preference.CheckBoxPreference) threads.findPreference(key);
        assertTrue(option.isChecked());
        SignedInApp.tapPreference(threads, key);
        assertTrue(SignedInApp.await(() -> !app.server.mailbox().account(SignedInApp.LOGIN).metaThreadsEnabled && !option.isChecked()));

        SignedInApp.pull(list);
        String screen = SignedInApp.awaitShown(list, "Anna liked your photo");
        assertTrue(screen, screen.contains("Anna liked your photo") && !screen.contains("Social"));
    }

    /** The app's settings, their threads entry tapped: the threads settings screen. */
    private ThreadPreferenceActivity openThreadSettings() throws Exception {
        SettingsActivity settings = SignedInApp.open(SettingsActivity.class, new Intent(app.app, SettingsActivity.class));
        SignedInApp.tapPreference(settings, "prefs_threads");
        return (ThreadPreferenceActivity) SignedInApp.next(settings);
    }

    /** Meta-threads the served configuration forces on for the domain have no box to turn them off. */
    @Test
    public void metaThreadsForcedOnHaveNoSwitchInTheSettings() throws Exception {
        serveMetaThreads("example\\.test", "", "", "force_disabled");
        app.open();
        ThreadPreferenceActivity threads = openThreadSettings();
        assertNotNull(threads.findPreference(ThreadPreferenceActivity.threadsPrefKeyForLogin(SignedInApp.LOGIN)));
        assertNull(threads.findPreference(ThreadPreferenceActivity.metaThreadsPrefKeyForLogin(SignedInApp.LOGIN)));
    }

    @Test
    public void theServedPatternsDecideForTheAccountsDomain() throws Exception {
        Configuration configuration = serveMetaThreads("example\\.test|mail\\.test", "spam\\.test", "ui\\.test",
                "force_disabled");

        assertEquals(Configuration.MetaThreadStatus.FORCE_ENABLED, configuration.getMetaThreadStatusForAccount(SignedInApp.LOGIN));
        assertEquals(Configuration.MetaThreadStatus.FORCE_DISABLED, configuration.getMetaThreadStatusForAccount("a@spam.test"));
        assertEquals(Configuration.MetaThreadStatus.USE_UI_FLAG, configuration.getMetaThreadStatusForAccount("a@ui.test"));
        // no pattern matches, or no domain at all: the default policy
        assertEquals(Configuration.MetaThreadStatus.FORCE_DISABLED, configuration.getMetaThreadStatusForAccount("a@other.test"));
        assertEquals(Configuration.MetaThreadStatus.FORCE_DISABLED, configuration.getMetaThreadStatusForAccount("nobody"));
        assertEquals(Arrays.asList(500011L, 500013L, 500012L), configuration.getMetaThreadsFolderId());
        assertTrue(configuration.isMetaThreadsNewCounterEnabled());
    }

    @Test
    public void aPatternThatDoesNotCompileMatchesNothing() throws Exception {
        Configuration configuration = serveMetaThreads("example\\.(test", "", "", "use_ui_flag");

        assertEquals(Configuration.MetaThreadStatus.USE_UI_FLAG, configuration.getMetaThreadStatusForAccount(SignedInApp.LOGIN));
    }
}
