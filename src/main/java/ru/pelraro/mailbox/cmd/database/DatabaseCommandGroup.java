package ru.pelraro.mailbox.cmd.database;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandGroup;

/**
 * Runs database commands one after another; its result is the last non-null result of them, and
 * it tells the class of the last command run.
 */
public class DatabaseCommandGroup extends CommandGroup {

    private Class<?> mCommandClass;

    public static CommandGroup createBatch(DatabaseCommand<?, ?, ?>... commands) {
        DatabaseCommandGroup group = new DatabaseCommandGroup();
        for (DatabaseCommand<?, ?, ?> command : commands) {
            group.addCommand(command);
        }
        return group;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (result != null) {
            setResult(result);
        }
        mCommandClass = command.getClass();
        return result;
    }

    public Class<?> getCommandClass() {
        return mCommandClass;
    }
}
