package ru.pelraro.util.radar;

import android.content.Context;

import java.util.Map;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.util.AnalyticsTracker;

/**
 * Collects the events that name their account (the detailed events) for the radar statistics,
 * which are uploaded per account. Collected events are stored when a screen stops.
 */
public class RadarStatsTracker extends AnalyticsTracker {

    private final RadarEventQueue queue;

    public RadarStatsTracker(Context context) {
        queue = new RadarEventQueue(FileRadarEventStore.getInstance(context), RequestArbiter.from(context));
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        String account = params.get("account");
        if (account != null) {
            queue.addEvent(new RadarEvent(account, name, params));
        }
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
        queue.flush();
    }
}
