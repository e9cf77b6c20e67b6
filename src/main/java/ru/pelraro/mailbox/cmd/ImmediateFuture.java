package ru.pelraro.mailbox.cmd;

/**
 * A future for a value that is known without running anything.
 */
public class ImmediateFuture<R> extends CompletedFuture<R> {

    public ImmediateFuture(R result) {
        super(result);
    }
}
