package ru.pelraro.util;

import java.util.Map;

import ru.pelraro.analytics.BaseUseCaseAnalytics;

/**
 * Base of the analytics trackers and of the dispatcher in front of them. Use case stages are
 * timed here and their reports sent as plain events; a detailed event reaches a tracker as a plain
 * event with its extra parameters; screens are ignored unless a tracker records them.
 */
public abstract class AnalyticsTracker extends BaseUseCaseAnalytics {

    @Override
    public void trackExtendedEvent(String name, Map<String, String> params) {
        trackEvent(name, params);
    }

    @Override
    public void trackScreen(String name, Map<String, String> params) {
    }
}
