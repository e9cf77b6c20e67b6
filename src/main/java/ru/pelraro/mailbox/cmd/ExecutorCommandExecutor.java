/*
 * Adapts a plain ExecutorService to CommandExecutor. submit wraps the callable in an
 * ObservableFutureTask, runs it on the service and ignores both the reuse policy and the priority.
 * The lifecycle methods do nothing and isPaused always reports false, so stopping the service is
 * left to whoever owns it.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorCommandExecutor implements CommandExecutor {

    private final ExecutorService executor;

    public ExecutorCommandExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {

    }

    @Override
    public void resume() {

    }

    @Override
    public <R> CommandFuture<R> submit(ReusePolicy policy, Priority priority, Callable<R> callable) {
        // The task itself is returned as the future, so callers observe the same object that the
        // service runs.
        ObservableFutureTask<R> task = new ObservableFutureTask<R>(callable);
        executor.execute(task);
        return task;
    }

}
