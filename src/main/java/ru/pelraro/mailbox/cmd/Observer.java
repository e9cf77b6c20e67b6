package ru.pelraro.mailbox.cmd;

/**
 * A callback that only wants to know that the command ended (done or cancelled).
 */
public abstract class Observer<R> extends CommandCompleteCallback<R> {
}
