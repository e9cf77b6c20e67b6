package ru.pelraro.mailbox.cmd;

/**
 * Hands a finished command's cached result back: run() releases it now, cancel() evicts it.
 */
public interface CancelCallback extends Runnable, CancellableCommand {
}
