/*
 * Adapts a future of a database CommonResponse into a future of just its entity list. Cancellation
 * and state queries go straight to the wrapped future. get and getList block on it and return
 * response.getList() without checking statusOK. observe instead wraps the caller's callback in
 * ListResultObserver. That observer delivers the list on success and an empty list when the
 * response has an error, and passes cancellation and exceptions through unchanged.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mailbox.cmd.AbstractCommandFuture;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ObserverThread;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class ListResultFuture<R,ID> extends AbstractCommandFuture {

    /**
     * Translates raw response callbacks into list callbacks for the wrapped listener.
     */
    private static class ListResultObserver<R,ID> implements CommandFuture.CommandCallback {
        private final CommandFuture.CommandCallback<List<R>> listener;

        ListResultObserver(@NonNull CommandFuture.CommandCallback<List<R>> listener) {
            this.listener = listener;
        }

        public void onResponse(AsyncDbHandler.CommonResponse<R, ID> response) {
            if (DatabaseCommand.statusOK(response)) {
                listener.onDone(response.getList());
            } else {
                // An error response arrives as an empty list, not through onError, so a listener
                // cannot tell a failure from zero rows.
                listener.onDone(Collections.<R>emptyList());
            }
        }

        @Override
        public void onCancelled() {
            listener.onCancelled();
        }

        @Override
        public void onError(Exception exception) {
            listener.onError(exception);
        }

        @Override
        public void onDone(Object result) {
            //noinspection unchecked
            onResponse((AsyncDbHandler.CommonResponse<R,ID>)result);
        }
    }

    private final CommandFuture<AsyncDbHandler.CommonResponse<R,ID>> future;

    public ListResultFuture(@NonNull CommandFuture<AsyncDbHandler.CommonResponse<R,ID>> future) {
        this.future = future;
    }

    @Override
    public CommandFuture observe(ObserverThread observerThread, CommandFuture.CommandCallback listener) {
        future.observe(observerThread, new ListResultObserver<R,ID>(listener));
        // Returns this wrapper rather than the inner future, so chained calls keep the list view.
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    public List<R> getList() throws InterruptedException, ExecutionException {
        AsyncDbHandler.CommonResponse<R, ID> response = future.get();
        return response.getList();
    }

    public List<R> getList(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        AsyncDbHandler.CommonResponse<R, ID> response = future.get(timeout, unit);
        return response.getList();
    }

    @Override
    public void cancel() {
        future.cancel();
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // Returns the list, not the CommonResponse, matching the callback path.
        return getList();
    }

    @Override
    public Object get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return getList(timeout, unit);
    }
}
