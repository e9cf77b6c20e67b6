/*
 * Base command callback in which only onDone must be written: cancellation is ignored, and an
 * error is rethrown wrapped in a RuntimeException.
 */
package ru.pelraro.mailbox.arbiter;

import ru.pelraro.mailbox.cmd.CommandFuture;

public abstract class ObservableCallbackAdapter<R> implements CommandFuture.CommandCallback<R> {

    @Override
    public abstract void onDone(R result);

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(Exception exc) {
        throw new RuntimeException(exc);
    }
}
