/*
 * Tests NotificationHandler under a test Application that registers NotificationChannelsCompat and
 * NotificationHandler in its Locator when it is created, which happens before each setUp. setUp
 * prepares the new-message channel for ACCOUNT. The tests then post and clear through the handler
 * and read the results from the shadow NotificationManager by tag and by the account's hashCode.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.utils.Locator;

/**
 * New-mail notifications: one per account that counts its unseen letters, cleared by letter, by
 * folder or whole, and shown without subject when the privacy setting says so; problem
 * notifications per account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NotificationHandlerTest.NotificationsApplication.class)
public class NotificationHandlerTest {

    private static final String ACCOUNT = "user@example.test";

    /**
     * Supplies the Locator that the app code asks for through Locator.Host; a new one is filled in
     * onCreate each time the application is created.
     */
    public static class NotificationsApplication extends Application implements Locator.Host {

        private final Locator locator = new Locator();

        @Override
        public void onCreate() {
            super.onCreate();
            locator.register(NotificationChannelsCompat.class, new NotificationChannelsCompat(this));
            locator.register(NotificationHandler.class, new NotificationHandler(this));
        }

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every test posts for ACCOUNT, so its new-message channel is set up before any
        // notification is shown.
        NotificationChannelsCompat.from(context).initNewMessageUserChannel(ACCOUNT);
    }

    private static NewMailPush push(String messageId, long folderId) {
        // Derives the subject from the id ("1" gives "Subject 1") with "Ann" as the sender, so the
        // assertions can tell which letter a notification shows.
        return new NewMailPush(ACCOUNT, messageId, folderId, "t" + messageId, "Ann", "Subject " + messageId, 1000L);
    }

    private Notification newMail() {
        return notifications.getNotification(NotificationHandler.TAG_NEW_MAIL, ACCOUNT.hashCode());
    }

    @Test
    public void pushesOfAnAccountShareOneNotificationUntilTheirLettersAreCleared() {
        NotificationHandler handler = NotificationHandler.from(context);
        // The letters are in two folders, 0 and 950. They produce a single notification with a
        // count of 2 that shows the later letter's subject, "Subject 2".
        handler.showNewMail(Arrays.asList(push("1", 0L), push("2", 950L)));

        assertEquals(1, notifications.size());
        assertEquals(2, newMail().number);
        assertEquals("Subject 2", newMail().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());

        // Clearing folder 950 removes letter 2 only, so the count drops to 1 and the remaining
        // letter's sender is shown.
        handler.clearNotification(new ClearNotificationParams.Builder(ACCOUNT).setFolderId(950L).build());
        assertEquals(1, newMail().number);
        assertEquals("Ann", newMail().extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());

        // Clearing for a different account leaves this account's notification in place.
        handler.clearNotification(new ClearNotificationParams.Builder("other@example.test").build());
        assertNotNull(newMail());

        // Clearing the last remaining letter by its id cancels the notification completely.
        handler.clearNotification(new ClearNotificationParams.Builder(ACCOUNT).setMessageIds("1").build());
        assertNull(newMail());
    }

    @Test
    public void hiddenSubjectIsLeftOutWhenTheNotificationIsShownAgain() {
        NotificationHandler handler = NotificationHandler.from(context);
        handler.showNewMail(Collections.singletonList(push("1", 0L)));
        // The privacy setting is changed after the notification is shown, so it takes effect only
        // when refreshNotification posts the notification again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_privacy_subject", true).commit();

        handler.refreshNotification();

        assertNull(newMail().extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void problemNotificationIsShownAndClearedPerAccount() {
        NotificationHandler handler = NotificationHandler.from(context);
        handler.showErrorNotification("Mail", "Please sign in again", ACCOUNT, 0L);
        // Problem notifications are keyed by TAG_ERROR and the account's hashCode, so clearing one
        // account must leave the other account's notification.
        handler.showErrorNotification("Mail", "Please sign in again", "other@example.test", 0L);

        handler.clearErrorNotification(ACCOUNT);

        assertNull(notifications.getNotification(NotificationHandler.TAG_ERROR, ACCOUNT.hashCode()));
        assertNotNull(notifications.getNotification(NotificationHandler.TAG_ERROR, "other@example.test".hashCode()));
    }
}
