package ru.pelraro.mailbox.arbiter;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.ObservableFutureTask;
import ru.pelraro.mailbox.cmd.Priority;

/**
 * A task that a priority queue orders by its Priority (HIGH first), and by submission order
 * within one priority.
 */
public class PrioritizedFutureTask<R> extends ObservableFutureTask<R> implements Comparable<PrioritizedFutureTask<?>> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long sequence = SEQUENCE.getAndIncrement();
    private Priority priority = Priority.MEDIUM;

    public PrioritizedFutureTask(Callable<R> callable) {
        super(callable);
    }

    /**
     * A null priority keeps MEDIUM.
     */
    public void setPriority(@Nullable Priority priority) {
        if (priority != null) {
            this.priority = priority;
        }
    }

    public Priority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(PrioritizedFutureTask<?> other) {
        int byPriority = priority.compareTo(other.priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }
}
