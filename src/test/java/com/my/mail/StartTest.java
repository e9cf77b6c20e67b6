package com.my.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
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
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void signInOpensInbox() throws Exception {
        server.addAccount("user@example.test", "secret");
        server.addMessage("user@example.test", MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Lunch on Friday", "See you there");

        // the start screen routes to the login screen once the app's data has loaded
        Activity landed = Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        assertEquals(MailLoginActivity.class, landed.getClass());

        landed = Launch.awaitLanding(Launch.signIn(landed, "user@example.test", "secret"), SlideStackActivity.class);
        assertEquals(Launch.describe(landed), SlideStackActivity.class, landed.getClass());
        String screen = Launch.describe(Launch.awaitShown(landed, "Lunch on Friday"));
        assertTrue(screen, screen.contains("Lunch on Friday"));
        // the letter's row draws its sender, subject and date inside the window
        View row = (View) Launch.find(landed.getWindow().getDecorView(), "Lunch on Friday").getParent();
        assertTrue(screen, Launch.find(row, "friend@example.test") != null);
        assertTrue(screen, Launch.drawn(row.findViewById(R.id.date)));
    }

    /** The start screen turned (recreated) while it waits out its splash delay still moves on. */
    @Test
    public void turnedDuringTheSplashDelayItMovesOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_key_splash_delay", "3000").commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        // the delay starts once the app's data has loaded: the progress goes
        assertTrue(Launch.await(() -> splash.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE));

        Activity turned = splash.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity landed = Launch.awaitLanding(turned, MailLoginActivity.class);
        assertEquals(Launch.describe(landed), MailLoginActivity.class, landed.getClass());
    }
}
