/*
 * Exposes two related collections, keys and values, through one type.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;

public interface PairedCollections<T, V> {

    Collection<T> getKeys();

    Collection<V> getValues();

}
