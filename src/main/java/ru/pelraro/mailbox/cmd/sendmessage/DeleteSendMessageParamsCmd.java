/*
 * Deletes one queued message by id. request first deletes the AttachPersistInfo rows whose
 * send-message-params column equals the id, then deletes the message row by id. It reports only
 * the message count. The two bulk delete commands reuse request on their own dao rather than
 * executing this command.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.AttachPersistInfo;

/**
 * Takes one message out of the sending queue with its attachment records; the response's count
 * is the number of messages deleted (1, or 0 when it was gone already).
 */
public class DeleteSendMessageParamsCmd extends DatabaseCommand<Long, SendMessagePersistParamsImpl, Long> {

    public DeleteSendMessageParamsCmd(Context context, long paramsId) {
        super(context, SendMessagePersistParamsImpl.class, paramsId);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // getDao opens the attachment table's dao, separate from the message dao passed in.
        Dao<AttachPersistInfo, Integer> attachDao = getDao(AttachPersistInfo.class);
        DeleteBuilder<AttachPersistInfo, Integer> attaches = attachDao.deleteBuilder();
        attaches.where().eq(AttachPersistInfo.COL_NAME_SEND_MESSAGE_PARAMS, getParams());
        // The number of attachment rows removed is discarded, so a message with no attachments
        // still reports 1.
        attaches.delete();
        // deleteById returns 0 when the row is already gone; the attachment delete above has run
        // either way.
        int deleted = dao.deleteById(getParams());
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(deleted);
    }
}
