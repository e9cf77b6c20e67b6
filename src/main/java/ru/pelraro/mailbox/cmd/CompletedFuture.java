/*
 * Presents a value known up front as a finished observable future, so code expecting a pending
 * result needs no task, and it can never be cancelled.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.TimeUnit;

/**
 * A future that already holds its result.
 */
public class CompletedFuture<R> extends AbstractObservableFuture<R> {

    private final R result;

    public CompletedFuture(R result) {
        this.result = result;
    }

    @Override
    public CommandFuture<R> observe(ObserverThread observerThread, final CommandCallback<R> callback) {
        // onDone is still handed to the given observer thread, once for each observe call.
        observerThread.execute(new Runnable() {
            @Override
            public void run() {
                callback.onDone(result);
            }
        });
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling does nothing: it returns false and isCancelled stays false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public R get() {
        return result;
    }

    @Override
    public R get(long timeout, TimeUnit unit) {
        return result;
    }

    @Override
    public void cancel() {
        cancel(true);
    }
}
