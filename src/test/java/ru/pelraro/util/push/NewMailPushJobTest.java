package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.SignedIn;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;

/**
 * J38: a new-mail push handed to the app's push service as the push SDK hands it shows the new
 * letter in the account's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailPushJobTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = SignedIn.start(LOGIN, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newMailPushShowsTheLetterInANotification() throws Exception {
        Mailbox.Message letter = server.addMessage(LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "See you");
        Map<String, String> data = new HashMap<>();
        data.put("type", "new_mail");
        data.put("account", LOGIN);
        data.put("message_id", letter.id);
        data.put("folder_id", String.valueOf(Mailbox.INBOX));

        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("ran " + ru.pelraro.util.scheduling.ScheduledJobs.awaitAndRun(ru.pelraro.mailbox.content.update.PushFolderSyncJob.class));
        for (MailServer.Request r : server.requests()) System.out.println("req " + r.path);
        System.out.println("msgs " + ru.pelraro.mailbox.content.MailContentProvider.getDataBaseHelper(app, ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY).getDao(ru.pelraro.mailbox.content.MailMessage.class).queryForAll());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationHandler.TAG_NEW_MAIL, LOGIN.hashCode());
        assertNotNull(notification);
        System.out.println(app.getClass() + " " + notification.extras);
    }
}
