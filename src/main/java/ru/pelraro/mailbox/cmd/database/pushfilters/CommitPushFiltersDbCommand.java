package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

/**
 * Once the server has taken the push settings, makes the changes sent with them (up to the given
 * action id) part of the stored filters; changes made since stay pending. The count is the number
 * of changes committed.
 */
public class CommitPushFiltersDbCommand extends DatabaseCommand<Long, PushFilterActionEntity, Long> {

    public CommitPushFiltersDbCommand(Context context, long lastActionId) {
        super(context, PushFilterActionEntity.class, lastActionId);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long>(PushFilterActions.commit(dao, getParams()));
    }
}
