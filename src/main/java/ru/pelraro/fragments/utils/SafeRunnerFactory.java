/*
 * Wraps a Callable in a SafeQuery bound to a Context, so the action runs from SafeQuery's perform
 * step. Any Throwable from the action is first reported as an analytics event, unless the context
 * implements AnalyticsExempt, and is then rethrown as a RuntimeException with the original as its
 * cause. Callers get instances only through createSafeRunner, since the implementation class is
 * private.
 */
package ru.pelraro.fragments.utils;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.utils.safeutils.SafeCall;
import ru.pelraro.utils.safeutils.SafeQuery;

public class SafeRunnerFactory {

    public static SafeRunner createSafeRunner(Context context) {
        return new SafeRunnerFactory.SafeRunnerImpl(context);
    }

    public interface SafeRunner {

        <T> SafeCall<T> runSafely(Callable<T> action);
    }

    private static class SafeRunnerImpl implements SafeRunner {

        private final Context context;

        public SafeRunnerImpl(Context context) {
            this.context = context;
        }

        @Override
        public <T> SafeCall<T> runSafely(final Callable<T> callable) {
            // The context given to perform is not passed on; the callable takes no arguments, so
            // it must capture whatever it needs itself.
            return new SafeQuery<T, Context>(context) {
                @Override
                protected T perform(Context context) {
                    try {
                        return callable.call();
                    } catch (Throwable th) {
                        // The event is sent before rethrowing, so the failure is recorded even
                        // though the caller still receives it.
                        reportError();
                        throw new RuntimeException("Failed to perform action", th);
                    }
                }
            };
        }

        @Analytics
        private void reportError() {
            Context analyticsContext = getContext();
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // Contexts marked AnalyticsExempt send nothing. The params map is always empty, so the
            // event carries only its name.
            if (!(analyticsContext instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(analyticsContext).sendEvent("WebView_Inflate_Error", params);
            }
        }

        protected Context getContext() {
            return context;
        }
    }
}
