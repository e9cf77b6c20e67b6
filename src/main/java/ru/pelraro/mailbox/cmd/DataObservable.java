package ru.pelraro.mailbox.cmd;

/**
 * Lets observers register, unregister, and all be dropped at once.
 */
public interface DataObservable<T> {
    void registerObserver(T element);

    void unregisterObserver(T element);

    void clearObservers();
}
