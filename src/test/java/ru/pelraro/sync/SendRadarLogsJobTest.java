/*
 * Checks that radar events stored on disk are uploaded by the job the app's start schedules, and
 * are then removed from the store. The application is created lazily and served signed in before
 * each test. The test saves one event through the request arbiter and runs the scheduled job. It
 * then waits for the stub server to log a radar upload for the account that names the event. Last,
 * it reloads the store and expects it to be empty.
 */
package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.util.radar.FileRadarEventStore;
import ru.pelraro.util.radar.RadarEvent;
import ru.pelraro.util.radar.RadarEventStorage;
import ru.pelraro.util.scheduling.ScheduledJobs;

/**
 * The app's start schedules the upload of the stored radar events; when the scheduler runs
 * it, the events reach the radar host per account and are gone from the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendRadarLogsJobTest {

    private SignedInApp signedIn;

    @Before
    public void setUp() throws Exception {
        signedIn = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    @Test
    public void storedRadarEventsAreUploadedByTheJobTheStartSchedulesAndCleared() throws Exception {
        Application app = signedIn.app;
        // Exactly one scheduled job of this class is expected, so a start that scheduled it twice,
        // or not at all, fails here.
        assertEquals("the start schedules the upload", 1, ScheduledJobs.find(SendRadarLogsJob.class).size());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("account", SignedInApp.LOGIN);
        RadarEventStorage store = FileRadarEventStore.getInstance(app);
        // saveEvents gives a request that runs on the app's arbiter; get blocks until the event is
        // written, so the job below finds it.
        store.saveEvents(Arrays.asList(new RadarEvent(SignedInApp.LOGIN, "MessageList_Open", params)))
                .execute(RequestArbiter.from(app)).get();

        // run returns how many jobs of the class it ran; exactly one is expected.
        assertEquals(1, ScheduledJobs.run(SendRadarLogsJob.class));

        // The upload may finish after the job returns, so the server's event log is polled for a
        // line that starts with radar and the login and names the event.
        assertTrue(signedIn.server.mailbox().events().toString(), SignedInApp.await(() -> signedIn.server.mailbox().events().stream()
                .anyMatch(e -> e.startsWith("radar " + SignedInApp.LOGIN) && e.contains("MessageList_Open"))));
        Collection<RadarEvent> left = store.loadEvents().execute(RequestArbiter.from(app)).get();
        // A null or an empty result both count as a cleared store.
        assertTrue("uploaded events are cleared: " + left, left == null || left.isEmpty());
    }
}
