/*
 * Builds one read-only query on the thread representation table, filtered by folder and by a
 * subquery over the account's thread rows, and returns the rows as a common response from the
 * "DATABASE" executor.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads a page of the stored threads of a folder (the container id) of the account, the thread
 * with the newest last message first, from the params' offset and at most their limit.
 */
public class LoadThreadRepresentations extends DatabaseCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> {

    public LoadThreadRepresentations(Context context, LoadMailsParams<Long> params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        // The subquery yields only the generated id column of the account's thread rows, the
        // single column that the representation's thread reference is matched against with IN.
        QueryBuilder<MailThread, Integer> accountThreads = threadDao.queryBuilder().selectColumns(MailThread.COL_NAME_ID);
        accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams().getAccount());
        // false orders the last-message column descending, and offset and limit then cut the page.
        // For example, offset 40 with limit 20 gives the 41st to 60th thread, and a folder with
        // fewer rows gives a short or empty list.
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(dao.queryBuilder()
                .orderBy(MailThreadRepresentation.COL_NAME_LAST, false)
                .offset((long) getParams().getOffset())
                .limit((long) getParams().getLimit())
                .where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getContainerId())
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .query());
    }
}
