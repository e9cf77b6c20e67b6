package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Основные обязанности - исполняет команды
 */
public interface CommandExecutor {
    <R> ActionHandler<R> submit(ReusePolicy reusePolicy, Priority priority, Callable<R> action);
    void shutdown();
    /**
     * Throws InterruptedException if the waiting thread is interrupted.
     */
    void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
    void pause();
    void resume();
    boolean isPaused();
}
