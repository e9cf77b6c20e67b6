package ru.pelraro.mailbox.content.cache;

import java.util.List;

/**
 * Conditions on cached items: an item matches when it meets every AND condition, none of the AND
 * NOT ones, and, when there are OR or OR NOT conditions, at least one of those.
 */
public interface Query<P> {

    List<P> getAndParams();

    List<P> getAndNotParams();

    List<P> getOrParams();

    List<P> getOrNotParams();
}
