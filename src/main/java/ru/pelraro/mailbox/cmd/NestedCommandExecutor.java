package ru.pelraro.mailbox.cmd;

/**
 * Runs a command submitted from inside a running command group on the caller's thread, so a
 * nested group never waits for a pool thread its parent holds.
 */
public class NestedCommandExecutor extends CommandGroupExecutor {
}
