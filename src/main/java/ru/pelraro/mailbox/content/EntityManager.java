package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Loads the items of a container (a folder, a thread, a search): those already stored, a refresh
 * from the server, or the next page.
 */
public interface EntityManager<T, ID> {

    EntityLoader<List<T>, ?> getFromCache(ID id) throws AccessibilityException;

    EntityLoader<Void, ?> refresh(ID id);

    EntityLoader<Void, ?> getMore(ID id, int startItem);

    /**
     * One load, set up with the access checks of {@link ActionBuilder} before it runs.
     */
    interface EntityLoader<R, B extends EntityLoader<R, ?>> extends ActionBuilder<B> {

        B limit(int limit);

        B requestInitiator(RequestInitiator requestInitiator);

        RequestInitiator getRequestInitiator();

        R load() throws AccessibilityException;

        int countOf() throws AccessibilityException;
    }
}
