package ru.pelraro.mailbox.cmd.server;

/**
 * The items and folders of one sync reply, with the server's last-modified time.
 */
public interface SyncResult2<T, V> extends TimedPairedCollections<T, V> {
}
