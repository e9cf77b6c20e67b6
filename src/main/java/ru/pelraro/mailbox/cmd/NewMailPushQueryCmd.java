/*
 * Loads every NewMailPush record, newest first. createBuilder supplies a query builder ordered by
 * "time" descending, and execute casts the builder back to QueryBuilder, runs it through the DAO
 * and wraps the list in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.StatementBuilderProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

public final class NewMailPushQueryCmd extends StatementBuilderProvider<NewMailPush, String, StatementBuilder<NewMailPush, String>> {

    @Override
    protected AsyncDbHandler.CommonResponse<NewMailPush, String> execute(StatementBuilder<NewMailPush, String> sb) throws SQLException {
        // The cast holds only when the builder passed in is the QueryBuilder produced by
        // createBuilder.
        return performQuery((QueryBuilder<NewMailPush, String>)sb);
    }

    @Override
    protected QueryBuilder<NewMailPush, String> createBuilder() {
        return createQuery();
    }

    protected QueryBuilder<NewMailPush, String> createQuery() {
        // false makes the order descending, so the newest records come first.
        return getDao().queryBuilder().orderBy("time", false);
    }

    protected AsyncDbHandler.CommonResponse<NewMailPush, String> performQuery(QueryBuilder<NewMailPush, String> builder) throws SQLException {
        List<NewMailPush> result = getDao().query(builder.prepare());
        // The list is wrapped as it comes back from the DAO; no rows gives an empty list.
        return new AsyncDbHandler.CommonResponse(result);
    }
}
