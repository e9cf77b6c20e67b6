package ru.pelraro.mailbox.cmd;

/**
 * The future of a command that was refused before it ran, e.g. by a disabled executor.
 */
public class FailedFuture<R> extends ErrorFuture<R> {

    public FailedFuture(String message) {
        super(new IllegalStateException(message));
    }
}
