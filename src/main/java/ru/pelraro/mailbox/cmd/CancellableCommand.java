package ru.pelraro.mailbox.cmd;

/**
 * Something running that the user can stop.
 */
public interface CancellableCommand {
    void cancel();
}
