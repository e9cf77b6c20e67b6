package ru.pelraro.mailbox.cmd;

/**
 * A command that moves messages and tells which ones.
 */
public interface MessageIdsProvider {

    String[] getIdsToMove();
}
