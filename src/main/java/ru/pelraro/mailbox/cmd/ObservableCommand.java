/*
 * Contract for keeping progress observers and pushing a progress value to all of them.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

public interface ObservableCommand<T> {
    void addObserver(ProgressObserver<T> observer);
    void removeObserver(ProgressObserver<T> observer);
    List<ProgressObserver<T>> getObservers();
    void notifyObservers(T t);
}
