package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.test.platform.app.InstrumentationRegistry;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.sync.SendRadarLogsJob;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.scheduling.ScheduledJobs;

/**
 * From the app's start: with the radar statistics on in the server's configuration,
 * the detailed analytics of a message the user reads (its account named) are kept when the screen
 * stops and uploaded to the radar host by the job the start schedules. It starts the app and signs
 * in through its screens, so it runs in a JVM of its own (the pom's from-start execution).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RadarStatsFromStartTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(org.robolectric.RuntimeEnvironment.getApplication()).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void aReadMessagesStatisticsReachTheRadarHost() throws Exception {
        server.setConfigValue("radars_enabled", true);
        server.addAccount(LOGIN, "secret");
        server.addMessage(LOGIN, MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Lunch on Friday", "See you at noon");
        Application app = Launch.application(server);

        Activity login = Launch.awaitLanding(Launch.start(app), MailLoginActivity.class);
        Activity list = Launch.awaitLanding(Launch.signIn(login, LOGIN, "secret"), SlideStackActivity.class);
        Launch.awaitContaining(list, "Lunch on Friday");
        assertTrue(Launch.describe(list), Launch.tap(list.getWindow().getDecorView(), "Lunch on Friday"));
        Activity read = Launch.follow(app, list);
        assertTrue(Launch.describe(read), read instanceof ReadActivity);
        Launch.awaitContaining(read, "See you at noon");
        // the user leaves the read screen: it stops
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(read);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(read);

        assertEquals(1, ScheduledJobs.run(SendRadarLogsJob.class));

        assertTrue(server.mailbox().events().toString(), Launch.await(() -> server.mailbox().events().stream()
                .anyMatch(e -> e.startsWith("radar " + LOGIN) && e.contains("Message_View"))));
    }
}
