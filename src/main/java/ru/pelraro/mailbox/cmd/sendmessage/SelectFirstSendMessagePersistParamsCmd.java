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

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the next message to send: the oldest queued one that is not being edited, and, once a
 * send failed in this run, not one whose send failed for good either. The response's item is
 * that message (null when there is none) and its count the number of such messages.
 */
public class SelectFirstSendMessagePersistParamsCmd extends DatabaseCommand<Boolean, SendMessagePersistParamsImpl, Long> {

    public SelectFirstSendMessagePersistParamsCmd(Context context) {
        this(context, false);
    }

    /**
     * @param skipFailed whether messages in a skippable error state are passed over
     */
    public SelectFirstSendMessagePersistParamsCmd(Context context, boolean skipFailed) {
        super(context, SendMessagePersistParamsImpl.class, skipFailed);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        QueryBuilder<SendMessagePersistParamsImpl, Long> count = dao.queryBuilder();
        selectSendable(count.where());
        QueryBuilder<SendMessagePersistParamsImpl, Long> first = dao.queryBuilder().orderBy(SendMessagePersistParamsImpl._ID, true);
        selectSendable(first.where());
        return new AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>(first.queryForFirst(), (int) count.countOf());
    }

    private void selectSendable(Where<SendMessagePersistParamsImpl, Long> where) throws SQLException {
        List<SendMessageState> passedOver = new ArrayList<>();
        passedOver.add(SendMessageState.EDIT);
        if (getParams()) {
            for (SendMessageState state : SendMessageState.values()) {
                if (state.isSkippable()) {
                    passedOver.add(state);
                }
            }
        }
        where.or(where.isNull(SendMessagePersistParamsImpl.COL_NAME_STATE),
                where.notIn(SendMessagePersistParamsImpl.COL_NAME_STATE, passedOver));
    }
}
