package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * A context that no analytics may be sent for: callers use it in place of a missing activity
 * (a detached fragment), and check `instanceof AnalyticsExempt` before reporting. Activities and
 * commands may also implement it to opt out.
 */
public class AnalyticsExempt extends ContextWrapper {

    public AnalyticsExempt() {
        super(null);
    }
}
