/*
 * A future that is cancelled from creation. It reports done and cancelled, refuses further
 * cancellation, throws from get, and answers each observer with onCancelled on the given observer
 * thread. The stored message becomes the text of the exception's cause.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CancelledFuture<R> extends AbstractObservableFuture<R> {
    private final String message;

    public CancelledFuture(String message) {
        this.message = message;
    }
    @Override
    public CommandFuture<R> observe(ObserverThread observerThread, final CommandCallback<R> observer) {
        // Observers added at any time still get onCancelled, and it is scheduled on the observer
        // thread rather than called inline.
        observerThread.execute(new Runnable() {
            @Override
            public void run() {
                observer.onCancelled();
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
        return true;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public R get() throws InterruptedException, ExecutionException {
        throw new CancelledException(new Throwable(message));
    }

    @Override
    public R get(long l, @NonNull TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout is ignored because get never blocks; it throws at once.
        return get();
    }

    @Override
    public void cancel() {
        // Delegates to cancel(true), which does nothing and returns false.
        cancel(true);
    }
}
