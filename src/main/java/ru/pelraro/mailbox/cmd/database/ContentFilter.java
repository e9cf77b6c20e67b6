package ru.pelraro.mailbox.cmd.database;

import java.util.Collection;

/**
 * Keeps, of the advertising content a query found, what the asking place can show.
 */
public interface ContentFilter<R> {

    Collection<R> filterCollection(Collection<R> content);
}
