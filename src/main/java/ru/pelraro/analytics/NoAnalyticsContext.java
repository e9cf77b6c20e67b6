package ru.pelraro.analytics;

/**
 * Implemented by contexts whose commands must not report analytics.
 */
public interface NoAnalyticsContext {
}
