package ru.pelraro.mailbox.cmd.database;

/**
 * The check of {@link DatabaseStatusUtils} under the name the content events use.
 */
public final class DatabaseStatusChecker extends DatabaseStatusUtils {

    private DatabaseStatusChecker() {
    }
}
