package ru.pelraro.mailbox.cmd;

/**
 * Receives element additions, removals and a full clear.
 */
public interface DataObservable<T> {
    void onAdded(T element);

    void onRemoved(T element);

    void onCleared();
}
