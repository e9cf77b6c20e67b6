/*
 * Updates the representations whose id is among the params' ids, clearing the params' bits from
 * their changes column with a bitwise AND in SQL. A subclass can add further column updates
 * through prepareUpdate. The response holds the number of rows updated.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Clears the given local changes of stored threads (by row id) once the server has them. The
 * count is the number of threads updated.
 */
public class ClearThreadsMarksDbCmd extends DatabaseCommand<ClearThreadsMarksDbCmd.Params, MailThreadRepresentation, Integer> {

    public ClearThreadsMarksDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        UpdateBuilder<MailThreadRepresentation, Integer> update = dao.updateBuilder();
        update.where().in(MailThreadRepresentation.COL_NAME_ID, getParams().getIds());
        // Example: a changes value of 5 (bits 0 and 2) gives ~5 = -6, so a row with changes 7
        // becomes 7 & -6 = 2. Bits outside the mask stay set, and every matched row gets the same
        // mask.
        update.updateColumnExpression(MailThreadRepresentation.COL_NAME_CHANGES,
                "(`" + MailThreadRepresentation.COL_NAME_CHANGES + "` & " + ~getParams().getChanges().getValue() + ")");
        // Called after the changes column is set and before update runs, so whatever the hook adds
        // goes into the same statement.
        prepareUpdate(update);
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(update.update());
    }

    /**
     * Adds what else the update changes; the default changes nothing else.
     */
    protected void prepareUpdate(UpdateBuilder<MailThreadRepresentation, Integer> update) throws SQLException {
    }

    /**
     * The row ids of the threads and the local changes to clear.
     */
    public static class Params {
        private final Collection<Integer> mIds;
        private final ChangesBitmask mChanges;

        public Params(Collection<Integer> ids, ChangesBitmask changes) {
            // The ids are copied, so later changes to the caller's collection alter neither this
            // command nor its equality.
            mIds = new ArrayList<>(ids);
            mChanges = changes;
        }

        public Collection<Integer> getIds() {
            return mIds;
        }

        public ChangesBitmask getChanges() {
            return mChanges;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            // Equality follows the order and the duplicates of the copied list.
            return mIds.equals(that.mIds) && mChanges.equals(that.mChanges);
        }

        @Override
        public int hashCode() {
            return 31 * mIds.hashCode() + mChanges.hashCode();
        }
    }
}
