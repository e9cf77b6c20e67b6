/*
 * Measures a span between start and stop with SystemClock.elapsedRealtime and keeps named counters
 * along the way. stop turns the duration into a range string through the calculator and sends it
 * with every counter as one event; all four methods are synchronized.
 */
package ru.pelraro.mailbox.content;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.my.tracker.MyTracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A performance trace sent to MyTracker as one event when it stops: the duration as a range of
 * the calculator's sequence, and the counters.
 */
public class MyTrackerTrace implements TraceWrapper {

    private final String eventName;
    private final RangeSequenceCalculator calculator;
    private final Map<String, Long> counters = new LinkedHashMap<>();
    /**
     * -1 means the trace is not running.
     */
    private long startTime = -1;

    public MyTrackerTrace(String eventName, RangeSequenceCalculator calculator) {
        this.eventName = eventName;
        this.calculator = calculator;
    }

    @Override
    public synchronized void start() {
        startTime = SystemClock.elapsedRealtime();
        // Clearing the counters here means each event carries only the counts made since this
        // start.
        counters.clear();
    }

    /**
     * A trace that was not started sends nothing.
     */
    @Override
    public synchronized void stop() {
        if (startTime < 0) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        // The elapsed time in milliseconds goes to the calculator, and only the range string it
        // returns is sent.
        params.put("duration", calculator.getRange(SystemClock.elapsedRealtime() - startTime));
        for (Map.Entry<String, Long> counter : counters.entrySet()) {
            params.put(counter.getKey(), String.valueOf(counter.getValue()));
        }
        // Resetting the start time before sending means a second stop without a new start sends
        // nothing.
        startTime = -1;
        MyTracker.trackEvent(eventName, params);
    }

    @Override
    public synchronized void incrementCounter(@NonNull String counterName, long incrementBy) {
        Long value = counters.get(counterName);
        // A new counter starts from 0; for example, incrementing it by 2 and then by 1 reports
        // "3".
        counters.put(counterName, (value == null ? 0 : value) + incrementBy);
    }

    @Override
    public void incrementCounter(@NonNull String counterName) {
        incrementCounter(counterName, 1);
    }
}
