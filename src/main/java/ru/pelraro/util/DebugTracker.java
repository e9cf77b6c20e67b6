/*
 * Only trackEvent does work here: it collects the problems in the event's parameters and logs them
 * as one warning that names the event. Screens fall through to the base class's empty handler, and
 * session start and stop are ignored.
 */
package ru.pelraro.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Warns in the log about events that the outside trackers would cut or reject: more than
 * {@link #MAX_PARAMS} parameters, null or over-long values. It is attached with those trackers.
 */
@LogConfig(logLevel = Level.W, logTag = "AnalyticsCheck")
public class DebugTracker extends AnalyticsTracker {

    private static final Log LOG = Log.getLog(DebugTracker.class);

    private static final int MAX_PARAMS = 10;
    private static final int MAX_VALUE_LENGTH = 100;

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        // Nothing is logged for an event without problems.
        List<String> problems = findProblems(params);
        if (!problems.isEmpty()) {
            LOG.w("event " + name + ": " + problems);
        }
    }

    private static List<String> findProblems(Map<String, String> params) {
        List<String> problems = new ArrayList<>();
        // The parameter count is reported once for the whole map, for example "12 params", in
        // addition to any problems with single values.
        if (params.size() > MAX_PARAMS) {
            problems.add(params.size() + " params");
        }
        // Each entry adds at most one problem. Null is tested first so length() is never called on
        // it. A value of exactly 100 characters passes, while 150 characters gives "key is 150
        // chars".
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                problems.add(param.getKey() + " is null");
            } else if (param.getValue().length() > MAX_VALUE_LENGTH) {
                problems.add(param.getKey() + " is " + param.getValue().length() + " chars");
            }
        }
        return problems;
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }
}
