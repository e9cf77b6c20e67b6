package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Something that keeps a reference to a host (fragment, activity, service) which can be destroyed
 * and recreated: the reference is dropped on detach and given again on attach.
 */
public interface Detachable<T> extends Serializable {

    void onAttach(T host);

    void onDetach();

    /**
     * True while no host is attached.
     */
    boolean isEmpty();
}
