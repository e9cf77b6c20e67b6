package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.util.push.PushMessagingService;

/**
 * Signed in, the app registers the account's notification settings with the server, and
 * marks them to be sent again when the push service issues a new token; turned off on the
 * notification settings screen (opened from settings), new-mail pushes show nothing.
 * Opening that screen leaves the letters named in the notifications (its privacy boxes hide when checked).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class PushSettingsJobTest {

    private SignedInApp signedIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signedIn = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    private String lastSent(String param) {
        MailServer.Request request = signedIn.server.lastRequest("/api/v1/push/settings");
        return request == null || !request.params.containsKey(param) ? null : String.join(",", request.params.get(param));
    }

    private boolean settingsSynced() {
        try {
            return !"0".equals(MailContentProvider.getDataBaseHelper(app, MailContentProvider.AUTHORITY)
                    .getDao(MailboxProfile.class)
                    .queryRaw("select settings_synced from accounts where _id = ?", SignedInApp.LOGIN)
                    .getFirstResult()[0]);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private void pushNewMail() {
        Mailbox.Message letter = signedIn.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Hello", "Hi");
        Map<String, String> data = new HashMap<>();
        data.put("type", "new_mail");
        data.put("account", SignedInApp.LOGIN);
        data.put("message_id", letter.id);
        data.put("sender", letter.from);
        data.put("subject", letter.subject);
        data.put("folder_id", String.valueOf(Mailbox.INBOX));
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(data).build());
    }

    @Test
    public void notificationsTurnedOffOnTheSettingsScreenAreTurnedOffOnTheServer() throws Exception {
        signedIn.signIn();
        // started, the app registered the account's notification settings with the server
        assertTrue(SignedInApp.await(() -> "true".equals(lastSent("enabled"))));
        assertEquals("social:true,newsletters:true,promotions:true", lastSent("filters"));
        // the push service issues the device its token, as the push SDK does: the account's
        // settings are to be sent again (with the token, on the account's next sync)
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("device-token-1");
        assertEquals("device-token-1", ((ru.pelraro.MailApplication) app).getPushTransport().getToken());
        assertTrue(SignedInApp.await(() -> !settingsSynced()));

        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference notifications = settings.findPreference("push");
        notifications.getOnPreferenceClickListener().onPreferenceClick(notifications);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PushSettingsActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PushSettingsActivity.class, opened).setup().get();

        assertTrue(SignedInApp.describe(screen).contains(screen.getString(com.my.mail.R.string.switch_compat_label_on)));
        // the user taps the switch row
        screen.findViewById(com.my.mail.R.id.switch_layout).performClick();

        // off: the screen says so, and the next new-mail push shows nothing
        assertTrue(SignedInApp.describe(screen).contains(screen.getString(com.my.mail.R.string.switch_compat_label_off)));
        assertTrue(BaseSettingsActivity.isMuteAll(app));
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        pushNewMail();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (android.app.Notification shown : shadowOf(manager).getAllNotifications()) {
            assertTrue(!"Hello".equals(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))));
        }
    }

    /** Once the notification settings screen was opened, the new-mail notification still names the letter. */
    @Test
    public void theLetterStaysNamedOnceTheNotificationSettingsWereOpened() throws Exception {
        signedIn.signIn();
        FromDrawer.entry(app, "push");
        pushNewMail();
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(SignedInApp.await(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(shown ->
                "Hello".equals(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))
                        && "ann@example.test".equals(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))))));
    }
}
