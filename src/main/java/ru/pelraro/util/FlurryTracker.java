package ru.pelraro.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Sends events to Flurry (the agent is set up by the analytics provider).
 */
public class FlurryTracker extends AnalyticsTracker {

    public FlurryTracker(Context context) {
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        FlurryAgent.logEvent(name, params);
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }
}
