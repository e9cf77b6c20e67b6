package ru.pelraro.util;

/**
 * Gives objects (pending events, undoable operations) an int id that can travel in an Intent or
 * a Bundle, and finds the object again from the id.
 */
public interface EventIdSource {

    /**
     * The same object always gets the same id while it is registered.
     */
    int getId(Object event);

    /**
     * Returns the object registered under the id and forgets it, or null if there is none.
     */
    Object get(int id);

    default Object findDeattachable(int id) {
        return get(id);
    }
}
