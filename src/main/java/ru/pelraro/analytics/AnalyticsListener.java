package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Receives the app's analytics: the service that {@code AnalyticsProvider} registers is the
 * dispatcher that hands everything to the trackers. A plain event carries summary parameters;
 * an extended (detailed) event repeats it with per-item details such as the message id.
 */
public interface AnalyticsListener {

    void trackEvent(String name, Map<String, String> params);

    void trackExtendedEvent(String name, Map<String, String> params);

    void trackScreen(String name, Map<String, String> params);

    /**
     * Reports a step of a use case; key tells apart concurrent runs (for example the message id).
     */
    void trackStage(UseCase useCase, String key);

    void onStart(Context context);

    void onStop(Context context);

    default void logEvent(String name, Map<String, String> params) {
        trackEvent(name, params);
    }

    default void sendEvent(String name, Map<String, String> params) {
        trackEvent(name, params);
    }

    default void onEvent(String name, Map<String, String> params) {
        trackEvent(name, params);
    }

    default void logDetailedEvent(String name, Map<String, String> params) {
        trackExtendedEvent(name, params);
    }
}
