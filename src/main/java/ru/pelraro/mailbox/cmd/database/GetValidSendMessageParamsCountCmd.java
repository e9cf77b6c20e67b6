package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Counts the queued messages that may still be sent, that is all but those the server refused as
 * bad; while there are any, their copied attachments are kept.
 */
public class GetValidSendMessageParamsCountCmd extends DatabaseCommand<Void, SendMessagePersistParamsImpl, Long> {

    public GetValidSendMessageParamsCountCmd(Context context) {
        super(context, SendMessagePersistParamsImpl.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        long count = dao.queryBuilder().where()
                .ne(SendMessagePersistParamsImpl.COL_NAME_STATE, SendMessageState.BAD_MESSAGE_ERROR)
                .countOf();
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>((int) count);
    }
}
