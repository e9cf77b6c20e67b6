package ru.pelraro.util;

import android.app.Activity;

import java.util.HashMap;

import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Reports activity lifecycle to analytics: trackers open and close their sessions on start and
 * stop, and a screen view is sent when a screen reports its start.
 */
public final class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void onActivityStart(Activity activity) {
        AnalyticsTracker.from(activity).onStart(activity);
    }

    public static void onActivityStop(Activity activity) {
        AnalyticsTracker.from(activity).onStop(activity);
    }

    /**
     * The screen is named after the activity's class; trackers may add parameters to the map.
     */
    public static void reportActivityStart(Activity activity) {
        AnalyticsTracker.from(activity).trackScreen(activity.getClass().getSimpleName(), new HashMap<String, String>());
    }
}
