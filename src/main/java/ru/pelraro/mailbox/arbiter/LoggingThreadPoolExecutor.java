/*
 * Extends a thread pool to stamp start and finish times on ControllableFutureTask runnables. For
 * commands that are LoggableCommand, it records the event name, request name and duration, then
 * calls the logEvent hook, which is empty here and meant for subclasses. The recorded values live
 * in plain instance fields that every worker thread overwrites. The getters therefore describe the
 * current task only while they are called from within the same afterExecute call.
 */
package ru.pelraro.mailbox.arbiter;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.LoggableCommand;
import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.util.DeviceInfo2;

public class LoggingThreadPoolExecutor extends ThreadPoolExecutor {

    private final Context context;
    /**
     * These fields are rewritten by afterExecute on whichever worker finishes a task, and logEvent
     * then reads them back through the getters.
     */
    private String eventName;

    private String requestName;

    private long durationMs;

    public LoggingThreadPoolExecutor(Context context, int corePoolSize, int maximumPoolSize, 
                                     int threadsPriority, long keepAliveTime, TimeUnit unit, 
                                     BlockingQueue<Runnable> workQueue, String poolName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                new NamedThreadFactory(poolName, threadsPriority));
        // Keeps the application context, so the pool never holds a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Sets the context before each task runs, so DeviceInfo2 has it when getDeviceAge is
        // called later.
        DeviceInfo2.setContext(context);
        super.beforeExecute(t, r);
        // super.beforeExecute runs before the timestamp is taken, so subclass work done before
        // that call falls outside the measured duration.
        if (r instanceof ControllableFutureTask) {
            ((ControllableFutureTask<Object>) r).setStartTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof ControllableFutureTask) {
            ControllableFutureTask<Object> task = (ControllableFutureTask<Object>) r;
            task.setFinishTime(System.currentTimeMillis());

            if (task.getCommand() instanceof LoggableCommand) {
                LoggableCommand<Object, Object> loggableCommand = (LoggableCommand<Object, Object>) task.getCommand();
                eventName = loggableCommand.getLoggerEventName();
                requestName = loggableCommand.getLoggerParamName();
                // For example, a start of 1000 and a finish of 1250 give 250 ms; the fields are
                // updated even when isLoggingEnabled returns false.
                durationMs = task.getFinishTime() - task.getStartTime();
                if (isLoggingEnabled()) {
                    final Map<String, String> paramsFromCommand = loggableCommand.getParamsForLogger();
                    logEvent(paramsFromCommand);
                }
            }
        }
    }

    protected boolean isLoggingEnabled() {
        return true;
    }

    protected void logEvent(final Map<String, String> paramsFromCommand) {
    }

    protected String getRequestName() {
        return requestName;
    }

    protected String getEventName() {
        return eventName;
    }

    protected Long getDurationMs() {
        return durationMs;
    }

    protected Context getContext() {
        return context;
    }

    protected String getDeviceAge() {
        // An age of -1 becomes an empty string, and any other value becomes its decimal text, such
        // as "3".
        return -1 == DeviceInfo2.getAge() ? "" : String.valueOf(DeviceInfo2.getAge());
    }

    protected String getNetworkClass() {
        // Reports the enum constant name of the current bandwidth quality.
        return ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name();
    }
}
