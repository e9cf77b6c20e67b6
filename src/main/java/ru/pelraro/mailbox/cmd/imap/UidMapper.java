package ru.pelraro.mailbox.cmd.imap;

/**
 * Collects the moves of several folders into one map.
 */
public class UidMapper extends UidMap {

    public synchronized void merge(UidMap moves) {
        putAll(moves);
    }
}
