/*
 * Writes the server's group filters one at a time. For each group it first removes every other row
 * of the same filter type stored under a different id, then inserts or updates the row under the
 * server's id. Afterwards that type keeps at most one row. The count in the response is the number
 * of filters processed, including those whose row was only updated.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Stores the group filters as the server sent them: one row per group, under the server's id,
 * replacing the group's earlier row. The count is the number of groups stored.
 */
public class SavePushGroupFiltersDbCommand extends DatabaseCommand<List<PushFilter>, PushGroupFilterEntity, Long> {

    public SavePushGroupFiltersDbCommand(Context context, List<PushFilter> groupFilters) {
        super(context, PushGroupFilterEntity.class, groupFilters);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushGroupFilterEntity, Long> request(Dao<PushGroupFilterEntity, Long> dao) throws SQLException {
        int stored = 0;
        // An empty list deletes nothing and reports 0.
        for (PushFilter groupFilter : getParams()) {
            DeleteBuilder<PushGroupFilterEntity, Long> delete = dao.deleteBuilder();
            // The row with the server's id is spared so that createOrUpdate updates it in place.
            // For example, rows 4 and 9 of one type with server id 9 leave only row 9.
            delete.where().eq("type", groupFilter.getFilterType()).and().ne("_id", groupFilter.getId());
            delete.delete();
            dao.createOrUpdate(new PushGroupFilterEntity(groupFilter));
            stored++;
        }
        return new AsyncDbHandler.CommonResponse<PushGroupFilterEntity, Long>(stored);
    }
}
