/*
 * Builds one ORMLite query that sorts, pages and filters the messages of a thread for one account,
 * and returns the rows as the response's items. It differs from a folder page only in filtering on
 * the thread id column.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads a page of the stored messages of a thread (the container id), newest (highest server id)
 * first, from the params' offset and at most their limit.
 */
public class LoadThreadMessages extends DatabaseCommand<LoadMailsParams<String>, MailMessage, Integer> {

    public LoadThreadMessages(Context context, LoadMailsParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // Sort, offset and limit are set before where(), and query() on the Where runs that same
        // builder. With offset 0 and limit 10, a thread of 25 messages yields its 10 highest-id
        // messages.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(dao.queryBuilder()
                .orderBy(MailMessage._ID, false)
                .offset((long) getParams().getOffset())
                .limit((long) getParams().getLimit())
                .where().eq(MailMessage.COL_NAME_THREAD_ID, getParams().getContainerId())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount())
                .query());
    }
}
