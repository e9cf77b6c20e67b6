/*
 * Forwards each event's name and parameter map unchanged to the static MyTracker.trackEvent, with
 * no setup of its own when an activity starts or stops.
 */
package ru.pelraro.util;

import android.content.Context;

import com.my.tracker.MyTracker;

import java.util.Map;

/**
 * Sends events to MyTracker.
 */
public class MyTrackerTracker extends AnalyticsTracker {

    public MyTrackerTracker(Context context) {
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        MyTracker.trackEvent(name, params);
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }
}
