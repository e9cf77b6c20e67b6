/*
 * Runs each submitted callable at once on the caller's thread and returns an already finished
 * future, so the reuse policy and priority are ignored. With no queue, the lifecycle methods have
 * nothing to pause, stop or wait for.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class CommandGroupExecutor implements CommandExecutor {

    // Runs the callable right away on the calling thread
    @Override
    public <R> CommandFuture<R> submit(ReusePolicy reusePolicy, Priority priority, Callable<R> callable) {
        AbstractObservableFuture<R> future;
        try {
            future = new CompletedFuture<R>(callable.call());
        } catch (Exception e) {
            // An exception thrown by the callable is kept in the returned future instead of
            // reaching the caller of submit.
            future = new ErrorFuture<>(e);
        }
        return future;
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public boolean isPaused() {
        // Always false, because pause never changes any state.
        return false;
    }

    @Override
    public void awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {

    }
}
