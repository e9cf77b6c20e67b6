/*
 * Wraps the AnalyticsListener service held by the context's Locator and passes every call to it
 * unchanged. The default aliases inherited from AnalyticsLogger, such as track, send and
 * logUseCase, end in trackEvent or trackStage here, so they reach the same service.
 */
package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

import ru.pelraro.utils.Locator;

/**
 * Entry point for reporting analytics from a screen or command: it forwards to the app's
 * {@link AnalyticsListener} service. Callers skip it for {@link AnalyticsExempt} contexts.
 */
public class AnalyticsTracker implements AnalyticsLogger {

    private final AnalyticsListener listener;

    AnalyticsTracker(AnalyticsListener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new tracker and looks the service up again, so the tracker uses whatever
     * the Locator holds at that moment.
     */
    public static AnalyticsTracker from(Context context) {
        return new AnalyticsTracker(Locator.from(context).locate(AnalyticsListener.class));
    }

    /**
     * This and the following factories only delegate to from.
     */
    public static AnalyticsTracker getInstance(Context context) {
        return from(context);
    }

    public static AnalyticsTracker get(Context context) {
        return from(context);
    }

    public static AnalyticsTracker with(Context context) {
        return from(context);
    }

    public static AnalyticsTracker getTracker(Context context) {
        return from(context);
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        listener.trackEvent(name, params);
    }

    @Override
    public void trackExtendedEvent(String name, Map<String, String> params) {
        listener.trackExtendedEvent(name, params);
    }

    @Override
    public void trackScreen(String name, Map<String, String> params) {
        listener.trackScreen(name, params);
    }

    @Override
    public void trackStage(UseCase useCase, String key) {
        listener.trackStage(useCase, key);
    }

    /**
     * Forwards the context passed here, not the one the tracker was created from; onStop does the
     * same.
     */
    @Override
    public void onStart(Context context) {
        listener.onStart(context);
    }

    @Override
    public void onStop(Context context) {
        listener.onStop(context);
    }
}
