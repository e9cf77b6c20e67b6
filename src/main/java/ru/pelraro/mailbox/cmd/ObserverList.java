/*
 * Keeps progress observers in a copy-on-write list and passes each progress value to every
 * observer registered when the call starts.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverList<T> implements ObservableCommand<T> {
    /**
     * Copy-on-write lets observers be added or removed during a notification without breaking the
     * iteration in progress.
     */
    private List<ProgressObserver<T>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(ProgressObserver<T> observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<T> observer) {
        observers.remove(observer);
    }

    @Override
    public List<ProgressObserver<T>> getObservers() {
        // Returns the live list itself, so changes made through it change who is notified.
        return observers;
    }

    @Override
    public void notifyObservers(T percent) {
        for (ProgressObserver<T> observer : observers) {
            observer.updateProgress(percent);
        }
    }
}
