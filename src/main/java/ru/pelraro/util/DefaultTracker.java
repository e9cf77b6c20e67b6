package ru.pelraro.util;

import android.content.Context;

import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Writes every event and screen to the log. It is attached in every build, so analytics can be
 * followed in the log and the debug information archive even without the outside trackers.
 */
@LogConfig(logLevel = Level.V, logTag = "Analytics")
public class DefaultTracker extends AnalyticsTracker {

    private static final Log LOG = Log.getLog(DefaultTracker.class);

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        LOG.v("event " + name + " " + params);
    }

    @Override
    public void trackScreen(String name, Map<String, String> params) {
        LOG.v("screen " + name + " " + params);
    }

    @Override
    public void onStart(Context context) {
        LOG.v("start " + context.getClass().getSimpleName());
    }

    @Override
    public void onStop(Context context) {
        LOG.v("stop " + context.getClass().getSimpleName());
    }
}
