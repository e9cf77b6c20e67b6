/*
 * Future for a command's result that can also be cancelled as a command, observed through
 * callbacks on a chosen thread, and mapped into a future of another type.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

public interface CommandFuture<R> extends Future<R>, CancellableCommand {

    CommandFuture<R> observe(ObserverThread observerThread, CommandCallback<R> observer);

    <T> CommandFuture<T> map(Mapper<R, T> mapper);

    interface Mapper<R, T> {

        T transform(R arg);
    }

    interface CommandCallback<R> {

        void onDone(R result);

        void onError(Exception ex);

        void onCancelled();
    }
}
