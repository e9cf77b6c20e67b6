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

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * J40: tapped, a promo push's "open URL" broadcast reaches the app's receiver, which resolves the
 * link in the background and opens it (a web page in the browser, a mail address in compose),
 * with the extras the push carried; a link of no known kind opens nothing.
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
}
