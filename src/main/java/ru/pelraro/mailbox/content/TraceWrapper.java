package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

/**
 * A performance trace: the time from start to stop, with named counters.
 */
public interface TraceWrapper {

    void start();

    void stop();

    void incrementCounter(@NonNull String counterName, long incrementBy);

    void incrementCounter(@NonNull String counterName);
}
