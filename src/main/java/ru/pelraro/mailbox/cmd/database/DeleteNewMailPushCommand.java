/*
 * Deletes NewMailPush rows matching the added where clauses and answers with the collector's list
 * plus the deleted-row count. Each Where and Dao added is passed to a WhereCollector as well as to
 * the base StatementBuilderProvider. executeDelete reads the collector's list result and pairs it
 * with the count returned by Dao.delete.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.WhereCollector;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.util.push.NewMailPush;

public final class DeleteNewMailPushCommand extends StatementBuilderProvider {

    private final WhereCollector collector = new WhereCollector();

    @Override
    protected CommonResponse execute(StatementBuilder builder) throws SQLException {
        // The cast relies on the builder coming from createBuilder, which always makes a
        // DeleteBuilder.
        return executeDelete((DeleteBuilder<NewMailPush, String>) builder);
    }

    @Override
    protected StatementBuilder createBuilder() {
        return createDeleteBuilder();
    }

    protected DeleteBuilder<NewMailPush, String> createDeleteBuilder() {
        return getDao().deleteBuilder();
    }

    @Override
    public StatementBuilderProvider addWhere(Where where) {
        collector.addWhere(where);
        return super.addWhere(where);
    }

    @Override
    public StatementBuilderProvider addDao(
            Dao dao) {
        collector.addDao(dao);
        return super.addDao(dao);
    }

    protected CommonResponse<NewMailPush, String> executeDelete(
                DeleteBuilder<NewMailPush, String> builder) throws SQLException {
        List<NewMailPush> info = collector.getResults().getList();
        // A null list from the collector becomes an empty list, so this response never holds a
        // null list.
        return new CommonResponse<>(
                (info == null ? Collections.<NewMailPush>emptyList() : info),
                getDao().delete(builder.prepare()), null);
    }
}
