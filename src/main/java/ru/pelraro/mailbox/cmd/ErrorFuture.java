/*
 * An already-finished command future that holds the exception it was built with and reports it on
 * every path a caller can take. Observers get onError posted to the given observer thread. Each
 * get throws an ExecutionException wrapping that exception at once, without blocking, and any
 * timeout is ignored. Cancellation changes nothing and returns false.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ErrorFuture<R> extends AbstractCommandFuture<R> {

    private final Exception exception;

    ErrorFuture(Exception exception) {
        this.exception = exception;
    }

    @Override
    public CommandFuture<R> observe(ObserverThread ot, final CommandFuture.CommandCallback<R> observer) {
        ot.post(new Runnable() {
            @Override
            public void run() {
                observer.onError(exception);
            }
        });
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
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
    public R get() throws InterruptedException, ExecutionException {
        throw new ExecutionException(exception);
    }

    @Override
    public R get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new ExecutionException(exception);
    }

    @Override
    public void cancel() {
        // Delegates to cancel(true), which returns false and has no effect.
        cancel(true);
    }
}
