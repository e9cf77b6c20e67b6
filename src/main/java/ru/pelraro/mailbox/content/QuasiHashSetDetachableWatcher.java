package ru.pelraro.mailbox.content;

/**
 * A watcher that keeps one of each equal detachable: adding one equal to a kept one hands back
 * the kept one instead.
 */
public class QuasiHashSetDetachableWatcher<T> extends DetachableWatcher<T> {

    @Override
    public Detachable<T> addOrThrow(Detachable<T> detachable) {
        int index = indexOf(new DetachableEntry<>(detachable));
        if (index >= 0) {
            return get(index).getDetachable();
        }
        return super.addOrThrow(detachable);
    }
}
