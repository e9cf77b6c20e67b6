package ru.pelraro.mailbox.cmd.database;

/**
 * The check of {@link DatabaseStatusUtils} under the name the sync commands use.
 */
public final class DbStatusChecker extends DatabaseStatusUtils {

    private DbStatusChecker() {
    }
}
