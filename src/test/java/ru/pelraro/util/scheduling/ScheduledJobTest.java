package ru.pelraro.util.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.util.push.PushMessagingService;
import ru.pelraro.util.push.SendPongJob;

/**
 * A job the app schedules goes to the platform's job scheduler with its conditions and its
 * parameters; when the scheduler fires it, the app's job service runs it: here the pong the app
 * owes the push service for a ping push reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ScheduledJobTest {

    private SignedInApp signedIn;

    @Before
    public void setUp() throws Exception {
        signedIn = SignedInApp.serve();
        signedIn.signIn();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    @Test
    public void pingPushSchedulesThePongWhichReachesTheServerWhenTheSchedulerRunsIt() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", "ping");
        data.put("callback_url", signedIn.server.baseUrl() + "/pong?ping=42");
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("mail").setData(data).build());

        List<JobInfo> scheduled = ScheduledJobs.find(SendPongJob.class);
        assertEquals(1, scheduled.size());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduled.get(0).getNetworkType());
        assertTrue(signedIn.server.mailbox().events().stream().noneMatch(e -> e.startsWith("pong")));

        assertEquals(1, ScheduledJobs.run(SendPongJob.class));

        assertTrue(signedIn.server.mailbox().events().toString(),
                SignedInApp.await(() -> signedIn.server.mailbox().events().stream().anyMatch(e -> e.startsWith("pong") && e.contains("ping=42"))));
    }
}
