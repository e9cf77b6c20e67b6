/*
 * Lists the queued outgoing messages for the sending notifications, querying the send-params table
 * on the DATABASE executor. Rows come ordered by id ascending, so the oldest is first. They are
 * filtered to those whose state is null or anything but EDIT, so sending and failed messages are
 * listed while messages being edited are not.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

import com.j256.ormlite.stmt.Where;

/**
 * The queued messages that the sending notifications show (all but those being edited), oldest
 * first, as the response's list.
 */
public class SelectSendMessageParamsForNotifications extends DatabaseCommand<Void, SendMessagePersistParamsImpl, Long> {

    public SelectSendMessageParamsForNotifications(Context context) {
        super(context, SendMessagePersistParamsImpl.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // The isNull branch is needed beside ne: in SQL a NULL state fails the inequality, so rows
        // with no state yet would otherwise drop out of the list.
        Where<SendMessagePersistParamsImpl, Long> where = dao.queryBuilder().orderBy(SendMessagePersistParamsImpl._ID, true).where();
        where.or(where.isNull(SendMessagePersistParamsImpl.COL_NAME_STATE),
                where.ne(SendMessagePersistParamsImpl.COL_NAME_STATE, SendMessageState.EDIT));
        // where.query() runs the query builder it came from, so the id ordering set before where()
        // applies to the returned list.
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(where.query());
    }
}
