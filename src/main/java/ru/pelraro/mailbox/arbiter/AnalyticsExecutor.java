/*
 * Wraps each pooled command with bandwidth sampling and turns the timing data gathered by
 * LoggingThreadPoolExecutor into a tracked analytics event. Sampling runs only for commands whose
 * class carries ConnectionAware. The superclass's afterExecute stores the event name, request name
 * and duration, then calls logEvent. This override reads those values back through the inherited
 * getters and builds the parameter map that is passed to AnalyticsTracker.
 */
package ru.pelraro.mailbox.arbiter;

import android.content.Context;

import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.mailbox.cmd.server.ConnectionAware;

public class AnalyticsExecutor extends LoggingThreadPoolExecutor {

    private final DeviceBandwidthSampler connectionClassManager;

    public AnalyticsExecutor(Context context, int corePoolSize,
                             int maximumPoolSize,
                             long keepAliveTime, TimeUnit unit,
                             BlockingQueue<Runnable> workQueue,
                             String poolName) {
        // The thread priority handed to the superclass is fixed at 5, whatever the caller's other
        // arguments are.
        super(context, corePoolSize, maximumPoolSize, 5, keepAliveTime, unit, workQueue, poolName);
        // One process-wide sampler instance, so start and stop calls from every pool thread act on
        // the same object.
        connectionClassManager = DeviceBandwidthSampler.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Analytics
    protected void logEvent(Map<String, String> paramsFromCommand) {
        super.logEvent(paramsFromCommand);
        Context context = getContext();

        // For example, an event name of "sync" gives "sync_Event"; a null name is appended as the
        // text "null".
        String eventName = new StringBuffer()
                .append(getEventName())
                .append("_Event")
                .toString();

        // Insertion order is kept, and the command's own parameters are put last, so a command key
        // such as "time" replaces the value computed here.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("request_name", String.valueOf(getRequestName()));
        DurationFormatter formatter = new DurationFormatter("100");
        // Duration goes through DurationFormatter; the same formatter's isSkipped result then
        // decides whether the event is tracked.
        params.put("time", String.valueOf(formatter.format(getDurationMs())));
        boolean skipped = formatter.isSkipped();
        params.put("Network class", String.valueOf(getNetworkClass()));
        params.put("Device Age", String.valueOf(getDeviceAge()));
        params.putAll(paramsFromCommand);

        // Nothing is tracked when the context is AnalyticsExempt or the formatter reports the duration skipped.
        if (!(context instanceof AnalyticsExempt) && !skipped) {
            AnalyticsTracker.getInstance(context).track(eventName, params);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Runnables that are not ControllableFutureTask, or whose command class lacks
        // ConnectionAware, run without sampling.
        if (r instanceof ControllableFutureTask<?> && isAnnotated((ControllableFutureTask) r)) {
            connectionClassManager.startSampling();
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (r instanceof ControllableFutureTask<?> && isAnnotated((ControllableFutureTask) r)) {
            // Sampling stops before super.afterExecute runs, and super.afterExecute is the call
            // that reaches logEvent.
            connectionClassManager.stopSampling();
        }
        super.afterExecute(r, t);
    }

    private boolean isAnnotated(ControllableFutureTask<?> futureTask) {
        return futureTask.getCommand().getClass().getAnnotation(ConnectionAware.class) != null;
    }
}
