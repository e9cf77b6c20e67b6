/*
 * Wraps a source future and exposes its result after passing it through a mapper. Cancellation and
 * state queries go straight to the source. get and observe both go through applyMapper, which
 * caches the mapped value under the object lock, so the mapper runs at most once per wrapper.
 * observe registers on the source with a direct executor, maps on whatever thread delivers the
 * source result, and then hands the outcome to the caller's observer thread.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MappedResultFuture<R, T> extends AbstractObservableFuture<T> {

    private final CommandFuture<R> source;
    private final CommandFuture.Mapper<R, T> mapper;
    /**
     * A separate flag lets a mapped null be cached as well, instead of being recomputed.
     */
    private boolean hasResult;
    private T result;

    public MappedResultFuture(CommandFuture<R> source, CommandFuture.Mapper<R, T> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public CommandFuture<T> observe(final ObserverThread observerThread, final CommandFuture.CommandCallback<T> callback) {
        // With the direct executor, this callback runs on the thread that delivers the source
        // result, and mapping happens there before the dispatch.
        source.observe(MainThreadProvider.directExecutor(), new CommandFuture.CommandCallback<R>() {
            @Override
            public void onDone(final R r) {
                final T mappedResult = applyMapper(r);
                observerThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDone(mappedResult);
                    }
                });
            }

            @Override
            public void onCancelled() {
                // Cancellation and errors are forwarded unmapped, still on the caller's observer
                // thread.
                observerThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancelled();
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                observerThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
            }
        });
        // Returns this wrapper, not the source, so chained calls keep the mapped type.
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return source.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return source.isCancelled();
    }

    @Override
    public boolean isDone() {
        return source.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // An exception from the source's get propagates before the mapper is reached.
        return applyMapper(source.get());
    }

    @Override
    public T get(long l, @NonNull TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return applyMapper(source.get(l, timeUnit));
    }

    @Override
    public void cancel() {
        source.cancel();
    }

    /**
     * Example: onDone maps the result first, and a later get() returns that same cached object
     * without calling transform again.
     */
    private synchronized T applyMapper(R r) {
        if (!hasResult) {
            result = mapper.transform(r);
            hasResult = true;
        }
        return result;
    }
}
