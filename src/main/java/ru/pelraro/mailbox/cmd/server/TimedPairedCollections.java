/*
 * Extends PairedCollections with a timestamp and a validity check.
 */
package ru.pelraro.mailbox.cmd.server;

public interface TimedPairedCollections<T, V> extends PairedCollections<T, V> {

    long getTimestamp();

    boolean isValid();
}
