package ru.pelraro.mailapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.util.push.PushMessagingService;

/**
 * The quick actions of a new-mail notification (mark read, delete, reply on the phone; flag,
 * spam, archive on a watch) run in the mail service; a reply typed (or spoken) on the
 * notification is sent to the letter's sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class NotificationActionsJobTest {

    private static final String LOGIN = SignedInApp.LOGIN;

    private SignedInApp signedIn;
    private MailServer server;
    private Application app;
    private Mailbox.Account account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signedIn = SignedInApp.serve();
        server = signedIn.server;
        account = server.mailbox().account(LOGIN);
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    private Mailbox.Message letter(String subject) {
        return server.addMessage(LOGIN, Mailbox.INBOX, "ann@example.test", subject, "Text of " + subject);
    }

    /** Pushes the letter and presses the notification's action with the title. */
    static void press(Application app, Mailbox.Message letter, String title, CharSequence reply) throws Exception {
        push(letter);
        press(app, title, reply);
    }

    /** Hands the new-mail push of the letter to the app's push service, as the push SDK does. */
    static void push(Mailbox.Message letter) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "new_mail");
        data.put("account", LOGIN);
        data.put("message_id", letter.id);
        data.put("folder_id", String.valueOf(letter.folderId));
        data.put("sender", letter.from);
        data.put("subject", letter.subject);
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the action with the title on the account's new-mail notification. */
    static void press(Application app, String title, CharSequence reply) throws Exception {
        Notification notification = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification("new_mail", LOGIN.hashCode());
        assertNotNull(notification);
        List<NotificationCompat.Action> actions = new ArrayList<>();
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            actions.add(NotificationCompat.getAction(notification, i));
        }
        actions.addAll(new NotificationCompat.WearableExtender(notification).getActions());
        NotificationCompat.Action action = null;
        for (NotificationCompat.Action a : actions) {
            if (title.contentEquals(a.getTitle())) {
                action = a;
            }
        }
        assertNotNull(title + " among the actions", action);
        Intent intent = shadowOf(action.getActionIntent()).getSavedIntent();
        if (reply != null) {
            Bundle results = new Bundle();
            results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), reply);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        }
        assertEquals(MailServiceImpl.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(MailServiceImpl.class, intent).create().startCommand(0, 1);
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void replyOnTheNotificationIsSentToTheSender() throws Exception {
        Mailbox.Message answered = letter("Lunch at noon");
        signedIn.signIn();

        press(app, answered, "Reply", "On my way");

        assertTrue("reply sent", await(() -> !account.inFolder(Mailbox.SENT).isEmpty()));
        Mailbox.Message reply = account.inFolder(Mailbox.SENT).get(0);
        assertEquals("[ann@example.test]", reply.to.toString());
        assertTrue(reply.text + reply.html, (reply.text + reply.html).contains("On my way"));
    }

    /** A letter the app knows only from its push, marked read on the notification, is read on the server. */
    @Test
    public void aLetterKnownFromItsPushIsMarkedReadOnTheServer() throws Exception {
        signedIn.signIn();
        Mailbox.Message pushed = letter("Dinner at eight");
        push(pushed);
        // the push's sync stored it, as it is by the time the user looks at the notification
        assertTrue(await(() -> {
            try {
                return !ru.pelraro.mailbox.content.MailContentProvider.getDataBaseHelper(app, ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY)
                        .getDao(ru.pelraro.mailbox.content.MailMessage.class).queryForEq("_id", pushed.id).isEmpty();
            } catch (java.sql.SQLException e) {
                throw new AssertionError(e);
            }
        }));

        press(app, "Mark read", null);
        // the change goes out with the app's next sync, here the one of the next letter's push
        push(letter("Breakfast at nine"));

        assertTrue("read on the server", await(() -> !pushed.unread));
    }
}
