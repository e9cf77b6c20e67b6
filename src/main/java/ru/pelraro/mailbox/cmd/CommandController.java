package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

/**
 * Watches the commands that share one reuse key on a single executor: it hears when each starts
 * and ends, and decides through the Listener when the finished task leaves the executor's cache
 * (until then an equal command gets the cached result) and which follow-up commands run.
 */
public interface CommandController {

    default void onCommandStarted(Command<?, ?> command, Future<?> future) {
    }

    void onCommandFinished(Command<?, ?> command, Future<?> future, Listener listener);

    /**
     * The executor's side of a finished task.
     */
    interface Listener {

        void removeFromCache();

        void executeWith(Command<?, ?> command);
    }
}
