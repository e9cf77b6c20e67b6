/*
 * Prunes one account's thread data in two ordered deletes on the "DATABASE" executor. First it
 * removes thread representations in the given folder whose "last" value is below the cutoff,
 * restricted to threads of the account through a subquery. Then it deletes the account's threads
 * that satisfy the raw DbConstants.OBSOLETE_THREADS_CONDITION, which sees the table as left by the
 * first step. Only the second delete's count is returned.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class DeleteObsoleteThreads extends DatabaseCommand<DeleteObsoleteThreads.Params, MailThread, Integer> {

    /**
     * A second DAO, obtained when the object is built, for the representation table; request()
     * receives only the thread DAO.
     */
    protected final Dao<MailThreadRepresentation, Integer> threadRepresentationDao = getDao(MailThreadRepresentation.class);

    public DeleteObsoleteThreads(Context context, Params params) {
        super(context, MailThread.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) throws SQLException {
        QueryBuilder<MailThread, Integer> threadsByAccount = dao.queryBuilder();
        // Selects only the "id" column so the builder can serve as an IN subquery; it is never
        // executed on its own.
        threadsByAccount.selectColumns("id").where().eq("account", getParams().getAccount());
        DeleteBuilder<MailThreadRepresentation, Integer> representationIntegerDeleteBuilder = threadRepresentationDao.deleteBuilder();
        // A representation is removed only if all three hold: its thread belongs to the account,
        // it sits in the container folder, and its "last" is below mLastItemId.
        representationIntegerDeleteBuilder.where().in("mail_thread", threadsByAccount).and().eq("folder_id", getParams().getContainerId())
                .and().lt("last", getParams().mLastItemId);
        // The number of representations removed is dropped; callers see only the thread count.
        threadRepresentationDao.delete(representationIntegerDeleteBuilder.prepare());
        DeleteBuilder<MailThread, Integer> threadIntegerDeleteBuilder = dao.deleteBuilder();
        // The raw condition is appended verbatim and ANDed with the account filter.
        threadIntegerDeleteBuilder.where().eq("account", getParams().getAccount()).and()
                .raw(DbConstants.OBSOLETE_THREADS_CONDITION);
        int deleted = dao.delete(threadIntegerDeleteBuilder.prepare());
        return new AsyncDbHandler.CommonResponse<MailThread, Integer>(deleted);
    }

    /**
     * Fixes the LoadMailsParams id type to Long and adds the cutoff; equals and hashCode include
     * it alongside the inherited fields.
     */
    public static class Params extends LoadMailsParams<Long> {

        private final String mLastItemId;

        public Params(LoadMailsParams<Long> params, String lastItemId) {
            super(params);
            mLastItemId = lastItemId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return !(mLastItemId != null ? !mLastItemId.equals(params.mLastItemId) : params.mLastItemId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mLastItemId != null ? mLastItemId.hashCode() : 0);
            return result;
        }
    }
}
