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
 * When the server refused the push settings, drops the pending changes of the push filters, so
 * they show again as the server has them. The count is the number of changes dropped.
 */
public class RollbackPushFiltersDbCommand extends DatabaseCommand<Void, PushFilterActionEntity, Long> {

    public RollbackPushFiltersDbCommand(Context context) {
        super(context, PushFilterActionEntity.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long>(dao.deleteBuilder().delete());
    }
}
