/*
 * Persists a message's send parameters and then inserts each of its attachment records through a
 * second DAO. The parameters are returned as the item, with the row count of the parameters'
 * insert alone.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Queues a message to be sent: stores its parameters with its attachments, so the sending goes
 * on (or is retried) from the database. The response's item is the stored parameters.
 */
public class InsertSendMessageParamsCmd extends DatabaseCommand<SendMessagePersistParamsImpl, SendMessagePersistParamsImpl, Long> {

    public InsertSendMessageParamsCmd(Context context, SendMessagePersistParamsImpl params) {
        super(context, SendMessagePersistParamsImpl.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        SendMessagePersistParamsImpl params = getParams();
        // The attachments are copied into a separate list before the parameters are inserted. The
        // loop therefore walks that snapshot rather than the collection the parameters object
        // returns after create.
        List<AttachPersistInfo> attaches = new ArrayList<>(params.getAttachInfos());
        int created = dao.create(params);
        Dao<AttachPersistInfo, Integer> attachDao = getDao(AttachPersistInfo.class);
        for (AttachPersistInfo attach : attaches) {
            attachDao.create(attach);
        }
        // The count comes only from inserting the parameters; attachment inserts do not add to it.
        // A message with two attachments still reports 1.
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(params, created);
    }
}
