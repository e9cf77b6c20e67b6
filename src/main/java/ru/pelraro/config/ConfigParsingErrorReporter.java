/*
 * Turns configuration parsing errors into an analytics event carrying the field name, reason and
 * action taken, unless the context opts out of analytics.
 */
package ru.pelraro.config;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.DTOConfigurationJsonParser;

public class ConfigParsingErrorReporter implements DTOConfigurationJsonParser.ErrorListener {

    private Context context;

    public ConfigParsingErrorReporter(Context context) {
        this.context = context;
    }

    @Override
    @Analytics
    public void reportError(String fieldFullName, String reason, String actionTaken) {
        ConfigParsingErrorReporter reporter = this;

        Context current = reporter.getContext();

        // LinkedHashMap keeps the three params in insertion order. String.valueOf turns a null
        // argument into the text null rather than failing.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("field_full_name", String.valueOf(fieldFullName));
        params.put("reason", String.valueOf(reason));
        params.put("action_taken", String.valueOf(actionTaken));

        // The params are built before this check, but a context implementing AnalyticsExempt sends
        // nothing.
        if (current instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.from(current).trackEvent("ConfigParsingError_Event", params);
    }

    public Context getContext() {
        return this.context;
    }
}
