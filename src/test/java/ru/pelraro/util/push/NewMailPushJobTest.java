/*
 * Runs the signed-in app end to end against a stub mail server. setUp starts the server and signs
 * in, and push turns a letter into a new_mail RemoteMessage and hands it to a freshly created
 * PushMessagingService. awaitNewMail and pushSynced then poll while idling the main looper, until
 * the notification shows or the letter is stored. The second test checks that neither a promo push
 * nor a push that arrives after the "push" preference is turned off shows its letter. tearDown
 * stops the server after each test.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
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

/**
 * Signed in, a new-mail push handed to the app's push service as the push SDK hands it
 * shows a notification naming the new letter's sender and subject, and the app syncs the
 * account's folders with the server as on a push, storing the letter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class NewMailPushJobTest {

    /**
     * The login the helper signs in with; the new-mail notification for it is looked up by its
     * hashCode.
     */
    private static final String LOGIN = SignedInApp.LOGIN;

    private SignedInApp signedIn;
    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signedIn = SignedInApp.serve();
        // The same server object is kept, so the tests add letters to the mailbox that the app
        // syncs with.
        server = signedIn.server;
        signedIn.signIn();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    /**
     * Builds the new-mail payload from the letter's own fields, so the notification can be checked
     * against them; RemoteMessage data maps strings to strings, so the folder id is sent as text.
     */
    static void push(String login, Mailbox.Message letter, long folderId) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "new_mail");
        data.put("account", login);
        data.put("message_id", letter.id);
        data.put("sender", letter.from);
        data.put("subject", letter.subject);
        data.put("folder_id", String.valueOf(folderId));
        // A new service is built and created for each push, as the platform creates one before
        // delivering a message.
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(data).build());
    }

    /** The account's new-mail notification once it names a sender, or as it is after some seconds. */
    static Notification awaitNewMail(Context context, String login) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Polls for up to 30 s, idling the main looper every 20 ms so that posted work runs. On
        // timeout it returns the last value seen, which may be null or have no text, and the
        // caller's assertions then fail.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // There is one new-mail notification per account: its tag is TAG_NEW_MAIL and its id
            // is the login's hashCode.
            notification = shadowOf(manager).getNotification(NotificationHandler.TAG_NEW_MAIL, login.hashCode());
            if (notification != null && notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT) != null) {
                break;
            }
        }
        return notification;
    }

    /** Whether the letter is stored, as the app's sync on the push stores it. */
    private boolean pushSynced(Mailbox.Message letter) {
        try {
            return !ru.pelraro.mailbox.content.MailContentProvider.getDataBaseHelper(app, ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY)
                    .getDao(ru.pelraro.mailbox.content.MailMessage.class).queryForEq("_id", letter.id).isEmpty();
        } catch (java.sql.SQLException e) {
            // The checked SQLException becomes an AssertionError, so the polling loop can call
            // this method directly.
            throw new AssertionError(e);
        }
    }

    @Test
    public void newMailPushShowsTheLetterFromTheServer() throws Exception {
        Mailbox.Message letter = server.addMessage(LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "See you");

        push(LOGIN, letter, Mailbox.INBOX);

        Notification notification = awaitNewMail(app, LOGIN);
        assertNotNull(notification);
        assertEquals("ann@example.test", String.valueOf(notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)));
        assertEquals("Lunch at noon", String.valueOf(notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));
        // Waits up to 30 s for the sync to store the letter, since the notification can appear
        // before the sync has finished.
        for (long end = System.currentTimeMillis() + 30000; !pushSynced(letter) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pushSynced(letter));
    }

    @Test
    public void nothingIsShownWhileNotificationsAreOffOrForAPushOfAnotherKind() throws Exception {
        Mailbox.Message promoted = server.addMessage(LOGIN, Mailbox.INBOX, "shop@example.test", "Sale", "Buy");
        Map<String, String> promo = new HashMap<>();
        promo.put("type", "promo");
        promo.put("account", LOGIN);
        promo.put("message_id", promoted.id);
        promo.put("sender", promoted.from);
        promo.put("subject", promoted.subject);
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(promo).build());
        // commit writes the preference synchronously, so the muted setting is in place before the
        // next push is handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push", false).commit();
        push(LOGIN, server.addMessage(LOGIN, Mailbox.INBOX, "ann@example.test", "Muted letter", "See you"), Mailbox.INBOX);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every posted notification is scanned, so the test also passes when nothing at all is
        // shown; only the two suppressed subjects are forbidden, and the failure message shows the
        // offending text.
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            String text = String.valueOf(shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
            assertFalse(text, text.equals("Sale") || text.equals("Muted letter"));
        }
    }
}
