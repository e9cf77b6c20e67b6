package ru.pelraro.analytics;

import java.util.Map;

/**
 * The analytics API that screens and commands call (through {@link AnalyticsTracker#from}),
 * with the several names callers use for the same operations.
 */
public interface AnalyticsLogger extends AnalyticsListener {

    default void track(String name, Map<String, String> params) {
        trackEvent(name, params);
    }

    default void send(String name, Map<String, String> params) {
        trackEvent(name, params);
    }

    default void track(UseCase useCase, String key) {
        trackStage(useCase, key);
    }

    default void trackUseCase(UseCase useCase, String key) {
        trackStage(useCase, key);
    }

    default void logUseCase(UseCase useCase, String key) {
        trackStage(useCase, key);
    }
}
