package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import javax.annotation.Nullable;

/**
 * Parses a string given as the parameter, off the main thread; the parsed value is the result.
 */
public abstract class ParseStringCommand extends Command<String, Object> {

    protected ParseStringCommand(String data) {
        super(data);
    }

    @Nullable
    protected abstract Object parse(String data);

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return parse(getParams());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("COMPUTATION");
    }
}
