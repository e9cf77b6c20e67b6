/*
 * Copies each event parameter into a Bundle as a string and logs the event by name. The Facebook
 * AppEventsLogger is built once, for the application context.
 */
package ru.pelraro.util;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

/**
 * Sends events to Facebook app events, with their parameters as the event's bundle.
 */
public class FacebookTracker extends AnalyticsTracker {

    private final AppEventsLogger logger;

    public FacebookTracker(Context context) {
        logger = AppEventsLogger.newLogger(context.getApplicationContext());
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        logger.logEvent(name, bundle);
    }

    /**
     * Nothing is done when an activity starts or stops; events are logged only by trackEvent.
     */
    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }
}
