/*
 * Gives background commands a tracker built from their context. sendEventWithParams reports a
 * plain event.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

/**
 * The analytics calls that background commands make.
 */
public final class AnalyticsUtils {

    private final AnalyticsLogger logger;

    private AnalyticsUtils(AnalyticsLogger logger) {
        this.logger = logger;
    }

    public static AnalyticsUtils getInstance(Context context) {
        return new AnalyticsUtils(AnalyticsTracker.from(context));
    }

    public void sendEventWithParams(String name, Map<String, String> params) {
        logger.trackEvent(name, params);
    }

    /**
     * This reports a use-case stage through trackStage, not a plain event.
     */
    public void sendEvent(UseCase useCase, String key) {
        logger.trackStage(useCase, key);
    }
}
