package ru.pelraro.mailbox.cmd.database;

/**
 * Tells whether the result of a database command is a response without an error.
 */
public class DatabaseStatusUtils {

    protected DatabaseStatusUtils() {
    }

    public static boolean statusOK(Object result) {
        return DatabaseCommand.statusOK(result);
    }
}
