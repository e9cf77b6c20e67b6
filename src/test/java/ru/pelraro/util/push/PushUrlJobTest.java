package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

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


/**
 * Tapped, a promo push's "open URL" broadcast reaches the app's receiver, which resolves the
 * link in the background and opens it (a web page in the browser, a mail address in compose),
 * with the extras the push carried; a link of no known kind opens nothing. A promo push with a
 * link handed to the app's push service shows the notification that sends that broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class PushUrlJobTest {

    private SignedInApp signedIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signedIn = SignedInApp.serve();
        signedIn.signIn();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the start opened
        }
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    /** Sends the broadcast the push's notification sends when tapped; the activity it opened. */
    private Intent open(String url, Bundle extras, long waitMillis) throws InterruptedException {
        Intent broadcast = new Intent(app.getString(com.my.mail.R.string.action_open_push_url))
                .setPackage(app.getPackageName())
                .putExtra(PushUrlReceiver.EXTRA_PUSH_URL, url)
                .putExtra(PushUrlReceiver.EXTRA_PUSH_MESSAGE_TYPE, "promo");
        if (extras != null) {
            broadcast.putExtra(PushUrlReceiver.EXTRA_INTENT_EXTRAS, extras);
        }
        app.sendBroadcast(broadcast);
        return started(waitMillis);
    }

    /** The activity that something opened within the time, or null. */
    private Intent started(long waitMillis) throws InterruptedException {
        Intent started = null;
        for (long end = System.currentTimeMillis() + waitMillis; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void promoPushLinkOpensInTheBrowserWithItsExtras() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("campaign", "spring");

        Intent web = open("https://example.com/promo", extras, 10000);

        assertNotNull(web);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/promo"), web.getData());
        assertEquals("spring", web.getStringExtra("campaign"));
        assertNull(open("ftp://example.com/file", null, 1500));
    }

    @Test
    public void aPromoPushShowsANotificationWhoseTapOpensItsLink() throws Exception {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("type", "promo");
        data.put("title", "Spring sale");
        data.put("body", "Half price");
        data.put("url", "https://example.com/promo");
        data.put("campaign", "spring");
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(data).build());

        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Spring sale", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        shown.contentIntent.send();
        Intent web = started(10000);

        assertNotNull(web);
        assertEquals(Uri.parse("https://example.com/promo"), web.getData());
        assertEquals("spring", web.getStringExtra("campaign"));
    }
}
