package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A new-mail push arriving at the app's push service shows the letter in its account's
 * notification; nothing is shown while notifications are off or for a push of another kind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NotificationHandlerTest.NotificationsApplication.class)
public class PushMessagingServiceTest {

    private static final String ACCOUNT = "user@example.test";

    private Context context;
    private ShadowNotificationManager notifications;
    private PushMessagingService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        service = Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private static RemoteMessage message(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("account", ACCOUNT);
        data.put("message_id", "17");
        data.put("folder_id", "0");
        data.put("sender", "Ann");
        data.put("subject", "Lunch");
        return new RemoteMessage.Builder("mail").setData(data).build();
    }

    @Test
    public void newMailPushIsShownInItsAccountNotification() {
        service.onMessageReceived(message("new_mail"));

        Notification notification = notifications.getNotification(NotificationHandler.TAG_NEW_MAIL, ACCOUNT.hashCode());
        assertEquals("Ann", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("Lunch", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsShownWhileNotificationsAreOffOrForOtherPushes() {
        service.onMessageReceived(message("promo"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push", false).commit();
        service.onMessageReceived(message("new_mail"));

        assertEquals(0, notifications.size());
    }
}
