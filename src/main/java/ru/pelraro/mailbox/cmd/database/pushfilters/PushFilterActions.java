package ru.pelraro.mailbox.cmd.database.pushfilters;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Writes the pending changes of the push filters into the filters once the server has them.
 */
final class PushFilterActions {

    static final String COL_NAME_ID = "_id";

    private static final String UPDATE_STATE = " SET `state` = ? WHERE `_id` = ?";

    private PushFilterActions() {
    }

    /**
     * Applies the changes up to and including the given action id, in the order made, to the
     * stored filters and drops them.
     *
     * @return the number of changes committed
     */
    static int commit(Dao<PushFilterActionEntity, Long> dao, long lastActionId) throws SQLException {
        int committed = 0;
        for (PushFilterActionEntity action : dao.queryBuilder().orderBy(COL_NAME_ID, true)
                .where().le(COL_NAME_ID, lastActionId).query()) {
            String table = action.isGroup() ? PushGroupFilterEntity.TABLE_NAME : PushFilterEntity.TABLE_NAME;
            dao.updateRaw("UPDATE `" + table + "`" + UPDATE_STATE, action.isAccept() ? "1" : "0",
                    String.valueOf(action.getFilterId()));
            committed++;
        }
        DeleteBuilder<PushFilterActionEntity, Long> delete = dao.deleteBuilder();
        delete.where().le(COL_NAME_ID, lastActionId);
        delete.delete();
        return committed;
    }
}
