/*
 * Groups database commands into one result-capturing command through createBatch, which adds them
 * in argument order; no arguments yields an empty batch.
 */
package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ResultCapturingCommand;

public class DatabaseBatchCommand extends ResultCapturingCommand {

    public static DatabaseBatchCommand createBatch(DatabaseCommand<?, ?, ?>... commands) {
        DatabaseBatchCommand result = new DatabaseBatchCommand();
        for (DatabaseCommand<?, ?, ?> command : commands) {
            result.addCommand(command);
        }
        return result;
    }
}
