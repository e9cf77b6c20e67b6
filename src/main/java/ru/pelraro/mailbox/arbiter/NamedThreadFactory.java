/*
 * Names each new pool thread from the factory's name and a shared counter, and gives it a fixed
 * priority; the one-argument constructor uses NORM_PRIORITY.
 */
package ru.pelraro.mailbox.arbiter;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes pool threads named "&lt;name&gt;-1", "&lt;name&gt;-2", ... with the given Java thread
 * priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final int priority;
    /**
     * Atomic, so concurrent newThread calls never share a suffix; numbering starts at 1.
     */
    private final AtomicInteger counter = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        this(name, Thread.NORM_PRIORITY);
    }

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement returns the old value, so for "SYNC" the threads are "SYNC-1", then
        // "SYNC-2".
        Thread thread = new Thread(runnable, name + "-" + counter.getAndIncrement());
        thread.setPriority(priority);
        return thread;
    }
}
