package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ShrinkDatabaseCommand;

/**
 * The scheduled shrink of the database: shrinks it, then checks that the accounts can still be
 * read (and drops them when they cannot). The result is that of the shrink.
 */
public class ShrinkDbCommandGroup extends CompositeCommand {

    public ShrinkDbCommandGroup(Context context, ShrinkDatabaseCommand.ShrinkParams params) {
        addCommand(new ShrinkDatabaseCommand(context, params));
        addCommand(new DatabaseStateCheckCommand(context));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext context) {
        R result = super.onExecuteCommand(command, context);
        if (command instanceof ShrinkDatabaseCommand) {
            setResult(result);
        }
        return result;
    }
}
