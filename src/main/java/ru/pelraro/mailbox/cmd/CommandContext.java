/*
 * Supplies executors, one for command groups and one per named single-command type.
 */
package ru.pelraro.mailbox.cmd;

public interface CommandContext {

    CommandExecutor getCommandGroupExecutor();

    CommandExecutor getSingleCommandExecutor(String type);
}
