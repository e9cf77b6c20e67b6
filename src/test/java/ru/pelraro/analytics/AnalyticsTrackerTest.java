/*
 * Checks analytics reporting through an AnalyticsDispatcher registered in the application's
 * Locator as the AnalyticsListener. A MapEnricher adds behaviorname b1, and a RecordingTracker
 * keeps each event name and parameter map. The tests cover a use case reported as one event
 * carrying every step, a finish with no start that reports nothing, and a detailed event passed on
 * with the enriched parameter.
 */
package ru.pelraro.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.MapEnricher;
import ru.pelraro.utils.Locator;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsTrackerTest.TestApplication.class)
public class AnalyticsTrackerTest {

    /**
     * The application only supplies the Locator that setUp registers the dispatcher into.
     */
    public static class TestApplication extends Application implements Locator.Host {
        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    /**
     * The tracker records each event in memory; onStart and onStop do nothing.
     */
    private static class RecordingTracker extends ru.pelraro.util.AnalyticsTracker {
        final List<String> names = new ArrayList<>();
        final List<Map<String, String>> params = new ArrayList<>();

        @Override
        public void trackEvent(String name, Map<String, String> params) {
            names.add(name);
            this.params.add(params);
        }

        @Override
        public void onStart(Context context) {
        }

        @Override
        public void onStop(Context context) {
        }
    }

    private final RecordingTracker tracker = new RecordingTracker();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MapEnricher enricher = new MapEnricher();
        enricher.putParam("behaviorname", "b1");
        AnalyticsDispatcher dispatcher = new AnalyticsDispatcher(enricher);
        dispatcher.addTracker(tracker);
        // The dispatcher is registered on each test's own application, so every test's events
        // reach that test's tracker.
        Locator.from(context).register(AnalyticsListener.class, dispatcher);
    }

    @Test
    public void mailListUseCaseIsReportedOnceWithEveryStep() {
        AnalyticsTracker.from(context).trackUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "");
        AnalyticsTracker.from(context).trackUseCase(MailListUseCase.SLIDESTACK_ONCREATE, "");
        // The third step goes through logUseCase rather than trackUseCase. After it, exactly one
        // MailList_UseCase event is expected, with the three steps in order, then Total, then the
        // enricher's behaviorname.
        AnalyticsTracker.from(context).logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, "");

        assertEquals(Arrays.asList("MailList_UseCase"), tracker.names);
        assertEquals(Arrays.asList("SplashScreen_onCreate", "SlideStack_onCreate", "Adapter_setMailItems", "Total", "behaviorname"),
                new ArrayList<>(tracker.params.get(0).keySet()));
    }

    @Test
    public void finishWithoutStartIsNotReported() {
        // A completion step of the view use case, sent without its start step, is expected to
        // produce no event.
        AnalyticsUtils.getInstance(context).sendEvent(MailViewUseCase.SELECTCONTENT_COMPLETED, "7");

        assertTrue(tracker.names.isEmpty());
    }

    @Test
    public void detailedEventReachesTrackersEnriched() {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("message_id", "7");
        AnalyticsTracker.from(context).logDetailedEvent("Message_View", details);

        assertEquals(Arrays.asList("Message_View"), tracker.names);
        assertEquals("7", tracker.params.get(0).get("message_id"));
        assertEquals("b1", tracker.params.get(0).get("behaviorname"));
    }
}
