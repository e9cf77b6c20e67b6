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
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.push.PushMessagingService;

/**
 * The quick actions of a new-mail notification (mark read and delete on the phone; flag and
 * archive on a watch) run in the mail service and reach the server in threads view, the app's
 * default, where the letter is stored as a message only by the background prefetch of the folder
 * on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class NotificationQuickActionsFromStartTest {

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
        // as the system does for the receivers of the connectivity change when they register: the
        // prefetch learns that the network is up (it starts with none) and loads the folder's
        // threads' letters as messages, which the notification's actions then change
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    private Mailbox.Message letter(String subject) {
        return server.addMessage(LOGIN, Mailbox.INBOX, "ann@example.test", subject, "Text of " + subject);
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 10000);
    }

    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * In threads view (the app's default): each action pressed on the notification of a new letter
     * changes that letter on the server. The change is sent with the app's next sync of the mail:
     * the one the push started if it comes after the action, else the next, here the user's pull of
     * the list.
     */
    @Test
    public void eachQuickActionChangesTheLetterOnTheServer() throws Exception {
        Mailbox.Message letter = letter("Quarterly report");
        SlideStackActivity list = signedIn.signIn();

        act(list, letter, "Mark read", () -> !letter.unread);
        assertTrue("not flagged by it", !letter.flagged);

        act(list, letter, "Flag", () -> letter.flagged);
        assertTrue("still read", !letter.unread);

        act(list, letter, "Archive", () -> letter.folderId == Mailbox.ARCHIVE);

        act(list, letter, "Delete", () -> letter.folderId == Mailbox.TRASH);
    }

    /**
     * Presses the action on the letter's notification, then waits until the server has the
     * change, pulling the mail list down now and then as a user waiting for it would.
     */
    private void act(SlideStackActivity list, Mailbox.Message letter, String action, BooleanSupplier onServer) throws Exception {
        NotificationActionsJobTest.press(app, letter, action, null);
        // by time, not by count: a loaded machine needs more pulls
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !onServer.getAsBoolean(); ) {
            SignedInApp.pull(list);
            await(onServer, 2000);
        }
        assertTrue(action + ": the server has the change", onServer.getAsBoolean());
        // and the sync that sent it has ended (the list's pull is done), with the app's record of
        // the change, before the next action changes the letter again
        SignedInApp.pull(list);
        android.support.v4.widget.SwipeRefreshLayout swipe = list.findViewById(com.my.mail.R.id.swipe);
        assertTrue(SignedInApp.await(list, () -> !swipe.isRefreshing()));
    }
}
