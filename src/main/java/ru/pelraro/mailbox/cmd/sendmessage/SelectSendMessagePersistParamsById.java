/*
 * Looks up one queued outgoing message by its table id on the DATABASE executor and returns it as
 * the response's single object.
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

/**
 * Loads a queued message, to edit it again; the response's object is the message, or null when
 * it left the queue (it was sent).
 */
public class SelectSendMessagePersistParamsById extends DatabaseCommand<Long, SendMessagePersistParamsImpl, Long> {

    /**
     * The id is boxed into a Long and kept as the command's params, which request later reads back
     * for the lookup.
     */
    public SelectSendMessagePersistParamsById(Context context, long paramsId) {
        super(context, SendMessagePersistParamsImpl.class, paramsId);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // queryForId yields null when no row has this id, for example id 42 after message 42 was
        // sent and left the queue. Callers must handle that null.
        SendMessagePersistParamsImpl params = dao.queryForId(getParams());
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(params);
    }
}
