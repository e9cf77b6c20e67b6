package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

/**
 * Commits the push filter changes for some accounts only: those whose settings the server took,
 * or that take no push settings at all. The filters are shared by the accounts, so the changes
 * are committed when there is any such account; the others are left unsynced and send the
 * filters again. With no action id every pending change is committed.
 */
public class CommitPushFiltersForProfilesDbCommand extends DatabaseCommand<CommitPushFiltersForProfilesDbCommand.Params, PushFilterActionEntity, Long> {

    public CommitPushFiltersForProfilesDbCommand(Context context, Params params) {
        super(context, PushFilterActionEntity.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        int committed = getParams().mProfileIds.isEmpty() ? 0 : PushFilterActions.commit(dao, getParams().mLastActionId);
        return new AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long>(committed);
    }

    public static class Params {
        private final long mLastActionId;
        private final Collection<String> mProfileIds;

        public Params(Collection<String> profileIds) {
            this(Long.MAX_VALUE, profileIds);
        }

        public Params(long lastActionId, Collection<String> profileIds) {
            mLastActionId = lastActionId;
            mProfileIds = new ArrayList<>(profileIds);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mLastActionId == that.mLastActionId && mProfileIds.equals(that.mProfileIds);
        }

        @Override
        public int hashCode() {
            return 31 * (int) (mLastActionId ^ (mLastActionId >>> 32)) + mProfileIds.hashCode();
        }
    }
}
