/*
 * Runs a callable as a FutureTask and hands its outcome to observers, each on the ObserverThread
 * it chose. Registrations made before the end are queued, and done() drains them; later ones are
 * delivered at once.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A task for an executor whose outcome is handed to every observer once it ends: the result,
 * the error the callable threw, or the cancellation. An observer added after the end gets the
 * outcome at once.
 */
public class ObservableFutureTask<R> extends FutureTask<R> implements CommandFuture<R> {

    private final List<Registration<R>> registrations = new ArrayList<>();

    public ObservableFutureTask(Callable<R> callable) {
        super(callable);
    }

    @Override
    public CommandFuture<R> observe(ObserverThread observerThread, CommandCallback<R> callback) {
        Registration<R> registration = new Registration<>(observerThread, callback);
        // FutureTask marks itself done before it calls done(), and both sides take this lock. So
        // each registration is either queued before done() copies the list, or sees isDone() true
        // and is delivered below: exactly once, never lost.
        synchronized (registrations) {
            if (!isDone()) {
                registrations.add(registration);
                return this;
            }
        }
        deliver(registration);
        return this;
    }

    @Override
    public <T> CommandFuture<T> map(Mapper<R, T> mapper) {
        return new MappedResultFuture<>(this, mapper);
    }

    @Override
    public void cancel() {
        // Interrupts the callable if it is running; observers then get onCancelled.
        cancel(true);
    }

    @Override
    protected void done() {
        List<Registration<R>> toNotify;
        // Copies and clears the list under the lock, so the callbacks are dispatched without
        // holding it.
        synchronized (registrations) {
            toNotify = new ArrayList<>(registrations);
            registrations.clear();
        }
        for (Registration<R> registration : toNotify) {
            deliver(registration);
        }
    }

    private void deliver(final Registration<R> registration) {
        registration.thread.execute(new Runnable() {
            @Override
            public void run() {
                R result;
                try {
                    // The task has ended, so get() returns at once. An error thrown by the
                    // callable arrives wrapped; it is unwrapped when it is an Exception, and
                    // otherwise the ExecutionException itself is passed on.
                    result = get();
                } catch (CancellationException e) {
                    registration.callback.onCancelled();
                    return;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    registration.callback.onError(cause instanceof Exception ? (Exception) cause : e);
                    return;
                } catch (InterruptedException e) {
                    registration.callback.onError(e);
                    return;
                }
                registration.callback.onDone(result);
            }
        });
    }

    private static class Registration<R> {
        private final ObserverThread thread;
        private final CommandCallback<R> callback;

        Registration(ObserverThread thread, CommandCallback<R> callback) {
            this.thread = thread;
            this.callback = callback;
        }
    }
}
