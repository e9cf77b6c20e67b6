package ru.pelraro.mailbox.cmd;

/**
 * Base of the futures that are not backed by a running task.
 */
public abstract class AbstractCommandFuture<R> extends AbstractObservableFuture<R> {
}
