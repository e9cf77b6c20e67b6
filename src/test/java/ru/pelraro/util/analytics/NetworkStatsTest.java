/*
 * The application is created lazily by Launch.application, pointed at a started server, and setUp
 * adds one more tracker to the app's analytics dispatcher that keeps the parameters of each
 * Connection_Sampling_Event. The test finds the start command the app sent to
 * NetworkAnalyticsService and the daily repeating alarm whose saved intent has the action
 * com.my.mail.send_stats. It then runs the service with the start intent, moves the clock on 90
 * seconds and hands the same service the alarm's intent, as the platform would on the alarm
 * firing. Finally it waits for a sampling event and checks the seconds counted per quality.
 */
package ru.pelraro.util.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.my.mail.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.AnalyticsTracker;
import ru.pelraro.utils.Locator;

/**
 * From the app's start the network statistics service samples the connection quality; the
 * daily alarm the start sets makes it report the time spent in each quality to analytics.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkStatsTest {

    private MailServer server;
    private Application app;
    /**
     * trackEvent adds to it under a lock on the list, and the wait at the end reads it under the
     * same lock.
     */
    private final List<Map<String, String>> sampling = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = Launch.application(server);
        // records what the app's analytics dispatcher hands its trackers
        ((AnalyticsDispatcher) Locator.from(app).locate(AnalyticsListener.class)).addTracker(new AnalyticsTracker() {
            @Override
            public void trackEvent(String name, Map<String, String> params) {
                // Only sampling events are kept; all others are ignored.
                if ("Connection_Sampling_Event".equals(name)) {
                    synchronized (sampling) {
                        sampling.add(params);
                    }
                }
            }

            // The start and stop calls carry nothing this test needs.
            @Override
            public void onStart(Context context) {
            }

            @Override
            public void onStop(Context context) {
            }
        });
    }

    @After
    public void tearDown() {
        // Arbiter first, then the server, as in the other server-backed tests.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theDailyReportHoldsTheTimeSpentInTheQuality() throws Exception {
        Intent init = null;
        // Drains every recorded service start and keeps the last one aimed at the statistics
        // service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (NetworkAnalyticsService.class.getName().equals(started.getComponent().getClassName())) {
                init = started;
            }
        }
        assertNotNull("the start starts the statistics service", init);
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // Scans all scheduled alarms; one without a pending intent cannot be the report alarm and
        // is skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null
                    && "com.my.mail.send_stats".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                daily = alarm;
            }
        }
        assertNotNull("the start sets the report alarm", daily);
        // The report repeats every day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());

        // the platform runs the service with the commands it was given, once the start's own
        // main thread work has run
        shadowOf(Looper.getMainLooper()).idle();
        // Created and given the start command with start id 1, which begins the sampling.
        ServiceController<NetworkAnalyticsService> service = Robolectric.buildService(NetworkAnalyticsService.class, init).create().startCommand(0, 1);
        // Moves the system clock 90 s on; this is the time the report must count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        // The same service gets the alarm's intent as start id 2, which makes it report.
        service.withIntent(shadowOf(daily.operation).getSavedIntent()).startCommand(0, 2);

        assertTrue(Launch.await(() -> {
            synchronized (sampling) {
                return !sampling.isEmpty();
            }
        }));
        // the app's own quality (no light mode: excellent) is the composite sampler's
        assertEquals(sampling.toString(), "90", sampling.get(0).get("composite_sample_excellent"));
        assertEquals("0", sampling.get(0).get("composite_sample_poor"));
        service.destroy();
    }
}
