package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Основные обязанности - исполняет команды
 */
public interface CommandExecutor {
    <R> CommandFuture<R> submit(ReusePolicy reusePolicy, Priority priority, Callable<R> action);
    void shutdown();
    /**
     * Throws InterruptedException if the waiting thread is interrupted.
     */
    void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
    default void pause() {
    }
    default void resume() {
    }
    default boolean isPaused() {
        return false;
    }

    default void enable() {
    }

    default void cancelAll() {
    }

    default boolean hasActiveFutures() {
        return false;
    }

    /**
     * A finished command's hold on its cached result, given to its controller.
     */
    interface ExecutionHandle {
        void release();
        void execute(Command<?, ?> command);
    }
}
