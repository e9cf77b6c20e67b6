package ru.pelraro.mailbox.cmd;

/**
 * The answer of a load that the local copy already holds: a future that is done from the start
 * with that value, e.g. a stored configuration that is still fresh.
 */
public class DatabaseCommand<R> extends CompletedFuture<R> {

    public DatabaseCommand(R storedValue) {
        super(storedValue);
    }
}
