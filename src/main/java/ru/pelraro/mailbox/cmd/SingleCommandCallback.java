/*
 * Receives each child command together with its result; ArbitrableCommand calls it once per stored
 * result.
 */
package ru.pelraro.mailbox.cmd;

public interface SingleCommandCallback {

    <T> void onSingleComplete(Command<?, T> command, T result);
}
