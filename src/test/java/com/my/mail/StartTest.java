package com.my.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The app started from its manifest: with no account it asks for one on the login screen; signed
 * in there, it opens the mail list with the account's inbox from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class StartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInOpensInbox() throws Exception {
        server.addAccount("user@example.test", "secret");
        server.addMessage("user@example.test", MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Lunch on Friday", "See you there");

        // the start screen routes to the login screen once the app's data has loaded
        Activity landed = awaitLanding(Launch.start(app), MailLoginActivity.class);
        assertEquals(MailLoginActivity.class, landed.getClass());

        landed = awaitLanding(Launch.signIn(landed, "user@example.test", "secret"), SlideStackActivity.class);
        assertEquals(Launch.describe(landed), SlideStackActivity.class, landed.getClass());
        String screen = awaitShown(landed, "Lunch on Friday");
        assertTrue(screen, screen.contains("Lunch on Friday"));
    }

    /**
     * The screen the app lands on once the sign-in, which goes to the server in the background,
     * has taken it there; after some seconds, where it stands.
     */
    private Activity awaitLanding(Activity activity, Class<? extends Activity> screen) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; activity.getClass() != screen && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            activity = Launch.follow(app, activity);
        }
        return activity;
    }

    /**
     * What the screen shows once it shows the text, or after the inbox had some seconds to load
     * from the server in the background.
     */
    private static String awaitShown(Activity activity, String text) throws InterruptedException {
        String screen = Launch.describe(activity);
        for (long end = System.currentTimeMillis() + 10000; !screen.contains(text) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            screen = Launch.describe(activity);
        }
        return screen;
    }
}
