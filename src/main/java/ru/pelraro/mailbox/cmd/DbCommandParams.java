/*
 * Takes a query builder from the DAO and runs it as a select, wrapping the returned rows in a
 * CommonResponse, so a command that only sets conditions can read the matching rows without
 * writing its own execute step.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.StatementBuilderProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;

/**
 * The plain use of a database command's conditions: loads the rows they select.
 */
public class DbCommandParams<T, ID> extends StatementBuilderProvider<T, ID, QueryBuilder<T, ID>> {

    @Override
    protected StatementBuilder<T, ID> createBuilder() {
        return getDao().queryBuilder();
    }

    @Override
    protected CommonResponse<T, ID> execute(QueryBuilder<T, ID> builder) throws SQLException {
        return new CommonResponse<T, ID>(builder.query());
    }
}
