/*
 * Receives the progress values pushed by an observable command.
 */
package ru.pelraro.mailbox.cmd;

public interface ProgressObserver<T> {
    void updateProgress(T progress);
}
