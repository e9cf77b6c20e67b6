/*
 * Removes every queued message in one state. request queries the rows whose state column equals
 * the given state and deletes each through DeleteSendMessageParamsCmd.request, so their attachment
 * records are removed too. The count is the sum of the per-row results.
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
 * Takes every message in one state out of the sending queue; the count is the number of
 * messages deleted.
 */
public class DeleteAllSendMessageParamsCmdByState extends DatabaseCommand<SendMessageState, SendMessagePersistParamsImpl, Long> {

    public DeleteAllSendMessageParamsCmdByState(Context context, SendMessageState state) {
        super(context, SendMessagePersistParamsImpl.class, state);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        int deleted = 0;
        // queryForEq loads all matching rows before the loop, so deleting rows does not change the
        // list being iterated. Each delete is a direct request call on this thread, and an
        // SQLException stops at that row.
        for (SendMessagePersistParamsImpl params : dao.queryForEq(SendMessagePersistParamsImpl.COL_NAME_STATE, getParams())) {
            deleted += new DeleteSendMessageParamsCmd(getContext(), params.getId()).request(dao).getCount();
        }
        // No rows in the state gives a count of 0.
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(deleted);
    }
}
