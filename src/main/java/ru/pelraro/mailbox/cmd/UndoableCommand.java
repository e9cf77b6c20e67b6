/*
 * Command that can be reverted with undo or made final with flush.
 */
package ru.pelraro.mailbox.cmd;

public interface UndoableCommand extends ObservableFuture<UndoPreparedListener> {
    void undo();

    void flush();
}
