/*
 * Forwards each TraceWrapper call unchanged to the wrapped Firebase Performance trace. Callers can
 * then time work and count events without depending on the Firebase type.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

/**
 * A {@link TraceWrapper} over a Firebase Performance trace.
 */
public class FirebaseTraceWrapper implements TraceWrapper {

    private final Trace trace;

    /**
     * Nothing is checked here: the order of start and stop is left to the caller and the Firebase
     * trace.
     */
    public FirebaseTraceWrapper(Trace trace) {
        this.trace = trace;
    }

    @Override
    public void start() {
        trace.start();
    }

    @Override
    public void stop() {
        trace.stop();
    }

    @Override
    public void incrementCounter(@NonNull String counterName, long incrementBy) {
        trace.incrementCounter(counterName, incrementBy);
    }

    @Override
    public void incrementCounter(@NonNull String counterName) {
        trace.incrementCounter(counterName);
    }
}
