/*
 * Runs sub-commands and keeps the last non-null result, along with the class of the most recently
 * executed command.
 */
package ru.pelraro.mailbox.cmd;

import javax.annotation.Nullable;

public class ResultCapturingCommand extends CompositeCommand{
    private Class<?> commandClass;

    @Override
    protected synchronized void setResult(Object result) {
        // Null results are ignored, so an earlier non-null result is not overwritten.
        if (result != null) {
            super.setResult(result);
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        setResult(result);
        commandClass = command.getClass();
        return result;
    }

    public Class<?> getCommandClass() {
        return commandClass;
    }
}
