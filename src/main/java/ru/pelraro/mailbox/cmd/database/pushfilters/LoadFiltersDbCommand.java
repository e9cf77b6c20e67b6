/*
 * Builds the filter list shown to the user from three tables. The pending change rows are replayed
 * in id order into two maps keyed by filter id, one for groups and one for single senders, so a
 * later change to the same filter overwrites an earlier one. Each stored group and item filter is
 * then swapped for a copy carrying the pending state when its id has one. The id of the last
 * change read goes into the FilterAccessor, the same kind of bound that PushFilterActions.commit
 * takes.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Loads the push filters as the user sees them: the server's filters with the changes not yet sent
 * applied in the order made. The response's object is the {@link FilterAccessor}, whose last
 * action id is that of the newest change (0 when none waits).
 */
public class LoadFiltersDbCommand extends DatabaseCommand<Void, PushFilterActionEntity, Long> {

    public LoadFiltersDbCommand(Context context) {
        super(context, PushFilterActionEntity.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        // Groups and single senders are kept in separate maps because they come from separate
        // tables, where a group id and a sender id can be the same number.
        Map<Long, Boolean> groupStates = new HashMap<>();
        Map<Long, Boolean> itemStates = new HashMap<>();
        long lastActionId = 0;
        // Ascending id order is the order the changes were made. For example, if filter 5 is
        // switched off by change 3 and on by change 7, its map entry ends as true.
        for (PushFilterActionEntity action : dao.queryBuilder().orderBy(PushFilterActions.COL_NAME_ID, true).query()) {
            (action.isGroup() ? groupStates : itemStates).put(action.getFilterId(), action.isAccept());
            // Because of the ascending order this ends as the highest id read. For example,
            // changes 3, 7 and 9 leave 9.
            lastActionId = action.getId();
        }
        List<PushFilter> groups = new ArrayList<>();
        for (PushGroupFilterEntity entity : this.<PushGroupFilterEntity, Long>getDao(PushGroupFilterEntity.class).queryForAll()) {
            groups.add(withPendingState(entity.toPushFilter(), groupStates));
        }
        List<PushFilter> items = new ArrayList<>();
        for (PushFilterEntity entity : this.<PushFilterEntity, Long>getDao(PushFilterEntity.class).queryForAll()) {
            items.add(withPendingState(entity.toPushFilter(), itemStates));
        }
        return new AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long>(new FilterAccessor(groups, items, lastActionId));
    }

    /**
     * Returns the stored filter unchanged when no change waits for its id. Otherwise it returns a
     * copy with the same id, type and name but the pending state.
     */
    private static PushFilter withPendingState(PushFilter filter, Map<Long, Boolean> pendingStates) {
        Boolean state = pendingStates.get(filter.getId());
        return state == null ? filter : new PushFilter(filter.getId(), filter.getFilterType(), filter.getName(), state);
    }
}
