package ru.pelraro.mailbox.content.update;

import java.io.File;
import java.sql.SQLException;

/**
 * Copies the content of a database into a new database file.
 *
 * @param <R> what the copy reports
 * @param <H> the database it copies from
 */
public interface Transfer<R, H> {

    R transfer(H source, File target, ShrinkTerminationCondition condition) throws SQLException;
}
