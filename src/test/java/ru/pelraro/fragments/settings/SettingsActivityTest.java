/*
 * Opens the main settings screen as a signed-in user and drives four of its entries: two stored
 * choices, the filters entry, the cache clean-up switch and the tell-friends entry. Results are
 * read through the static readers of BaseSettingsActivity, through the intents the screen starts,
 * and through the alarms scheduled with the shadow AlarmManager. For the email invitation the
 * contacts provider is replaced by AddressBook, a one-contact provider, so the invitation screen
 * has someone to list.
 */
package ru.pelraro.fragments.settings;

import android.app.Application;
import android.content.Intent;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main settings screen, opened from the folder list as the app opens it: what the user picks
 * is stored and read back by the settings readers the rest of the app uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SettingsActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private SettingsActivity open() throws Exception {
        return FromDrawer.settings(app);
    }

    @Test
    public void switchesAndListsAreStoredAndReadBack() throws Exception {
        SettingsActivity settings = open();
        // Defaults before any tap: snippets on, attachments prefetched on Wi-Fi.
        assertTrue(BaseSettingsActivity.isSnippetsEnabled(app));
        assertEquals(BaseSettingsActivity.PrefetchAttach.WIFI, BaseSettingsActivity.getPrefetchAttach(app));

        SignedInApp.tapPreference(settings, "prefs_key_appearance_snippets");
        SignedInApp.tapPreference(settings, "prefs_key_prefetch_attach");
        // The prefetch entry opens a choice dialog; picking Never stores PrefetchAttach.NEVER and
        // sets the entry's summary to that label.
        SignedInApp.chooseInDialog("Never");

        assertFalse(BaseSettingsActivity.isSnippetsEnabled(app));
        assertEquals(BaseSettingsActivity.PrefetchAttach.NEVER, BaseSettingsActivity.getPrefetchAttach(app));
        assertEquals("Never", String.valueOf(settings.findPreference("prefs_key_prefetch_attach").getSummary()));
        // a screen opened later shows what was stored
        SettingsActivity again = open();
        assertFalse(((android.preference.CheckBoxPreference) again.findPreference("prefs_key_appearance_snippets")).isChecked());
        assertEquals("Never", String.valueOf(again.findPreference("prefs_key_prefetch_attach").getSummary()));
    }

    @Test
    public void folderAndFilterEntriesOpenTheAccountChooserForTheirAction() throws Exception {
        SettingsActivity settings = open();
        SignedInApp.tapPreference(settings, "filters");
        // Taken from the settings screen's own shadow, so it is the activity the filters tap
        // started.
        Intent started = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ChooseAccountActivity", started.getComponent().getClassName());
        // The extra's name comes from a string resource, and its value names the action the
        // chooser is opened for.
        assertEquals("FILTERS", started.getStringExtra(settings.getString(com.my.mail.R.string.extra_action)));
    }

    /** Whether the alarm that shrinks the local cache regularly is set. */
    private boolean shrinkAlarmSet() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        // All scheduled alarms are scanned; any one whose PendingIntent targets a class ending in
        // .ShrinkAlarmReceiver counts.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms()) {
            // An alarm without a PendingIntent has no saved intent to inspect.
            if (alarm.operation == null) {
                continue;
            }
            Intent intent = org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent();
            // Matched by name suffix, so the receiver's package is not fixed here.
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".ShrinkAlarmReceiver")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCacheCleanUpSwitchSetsAndCancelsItsAlarm() throws Exception {
        SettingsActivity settings = open();
        android.preference.CheckBoxPreference cleanUp = (android.preference.CheckBoxPreference) settings.findPreference("db_shrink_alarm");
        // The starting state is read, not assumed: with on true the first tap must leave no alarm
        // and the second must set it again; with on false it is the reverse.
        boolean on = cleanUp.isChecked();

        SignedInApp.tapPreference(settings, "db_shrink_alarm");
        assertEquals(!on, shrinkAlarmSet());

        SignedInApp.tapPreference(settings, "db_shrink_alarm");
        assertEquals(on, shrinkAlarmSet());
    }

    /** The address book as the system's contacts provider answers it: one contact with an email. */
    public static class AddressBook extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String order) {
            // The cursor takes whatever columns the caller asks for; for any URI but the email one
            // it stays empty.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.equals(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                java.util.Map<String, Object> row = new java.util.HashMap<>();
                row.put(android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID, 7L);
                row.put(android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS, "bob@example.test");
                row.put(android.provider.ContactsContract.Contacts.DISPLAY_NAME, "Bob");
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.containsKey(projection[i]) ? row.get(projection[i]) : 0;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // The provider only answers queries; type, insert, delete and update do nothing.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void tellingFriendsSharesTheAppAndMailsTheInvitationToTheChosenContacts() throws Exception {
        SettingsActivity settings = open();
        // Builds the entry's row view so its two buttons can be clicked without a laid-out list.
        android.view.View row = settings.findPreference("tell_friends").getView(null, settings.getListView());

        row.findViewById(com.my.mail.R.id.share_app).performClick();
        Intent shared = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tell your friends about"));

        // Registered under the contacts authority only now, after the share part, so the email
        // invitation screen's contact query reaches AddressBook.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(
                android.provider.ContactsContract.AUTHORITY, org.robolectric.Robolectric.setupContentProvider(AddressBook.class));
        row.findViewById(com.my.mail.R.id.share_email).performClick();
        android.app.Activity invite = SignedInApp.next(settings);
        assertEquals("ru.pelraro.mailapp.RegShareEmailActivity", invite.getClass().getName());
        // Bob comes from the DISPLAY_NAME column of AddressBook's single row.
        assertTrue(SignedInApp.shown(invite).toString(), SignedInApp.shown(invite).contains("Bob"));
        SignedInApp.tap(invite, "By email");

        Intent mail = org.robolectric.Shadows.shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is the one in AddressBook's ADDRESS column.
        assertEquals("mailto:bob@example.test", String.valueOf(mail.getData()));
        // The message body is the sharing template string resource, unchanged.
        assertEquals(app.getString(com.my.mail.R.string.extra_email_sharing_template), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
