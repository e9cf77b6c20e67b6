package ru.pelraro.mailapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.push.PushMessagingService;

/**
 * "Spam" on a new letter's notification (a watch action) reports it through the legacy
 * spamabuse call on the session cookie the sign-in gave, and the server moves it to its Spam
 * folder; the other letters stay where they are.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class NotificationSpamFromStartTest {

    private static final String LOGIN = SignedInApp.LOGIN;

    private MailServer server;

    @After
    public void tearDown() {
        if (server != null) {
            ru.pelraro.mailbox.arbiter.RequestArbiter.from(org.robolectric.RuntimeEnvironment.getApplication()).stop(10, java.util.concurrent.TimeUnit.SECONDS);
            server.stop();
        }
    }

    @Test
    public void spamOnTheNotificationMovesTheLetterToTheServersSpam() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedInApp signedIn = SignedInApp.serve();
        server = signedIn.server;
        // the prefetch learns that the network is up and stores the inbox's letters as messages
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Mailbox.Message other = server.addMessage(LOGIN, Mailbox.INBOX, "bob@example.test", "Minutes", "Text");
        // read already: no new mail of the notification, whose actions take all its letters
        other.unread = false;
        Mailbox.Message offer = server.addMessage(LOGIN, Mailbox.INBOX, "ads@example.test", "Cheap watches", "Buy");
        SlideStackActivity list = signedIn.signIn();

        NotificationActionsJobTest.press(app, offer, "Spam", null);

        // sent with the app's next sync of the mail: the push's, else the user's pull of the list
        for (long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until && offer.folderId != Mailbox.SPAM; ) {
            SignedInApp.pull(list);
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && offer.folderId != Mailbox.SPAM; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("in the server's Spam", Mailbox.SPAM, offer.folderId);
        assertTrue("reported as spam", server.mailbox().events().contains("spamabuse " + LOGIN + " " + offer.id));
        assertEquals("the other letter stays", Mailbox.INBOX, other.folderId);
    }
}
