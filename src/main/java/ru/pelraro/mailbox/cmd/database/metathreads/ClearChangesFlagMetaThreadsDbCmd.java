/*
 * Resets a pending meta thread time of some folders to zero once the server has applied it, with
 * one UPDATE per call. ChangeType picks which folder column is cleared, the mark time or the move
 * time. Params carries the account and the folder ids, and request limits the update to that
 * account and those ids. SelectChangedMetaThreadsDbCmd loads only folders whose time is above
 * zero, so a reset folder drops out of its result.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Drops the mark or move time of the given folders of an account once the server has taken the
 * meta thread action; the count is the number of folders changed.
 */
public class ClearChangesFlagMetaThreadsDbCmd extends DatabaseCommand<ClearChangesFlagMetaThreadsDbCmd.Params, MailBoxFolder, Integer> {

    /**
     * Each constant carries the folder column it clears, so request needs no switch; a new kind of
     * change needs only a new constant with its column.
     */
    public enum ChangeType {
        MARK(MailBoxFolder.COL_NAME_MARK_TIME),
        MOVE(MailBoxFolder.COL_NAME_MOVE_TIME);

        private final String mTimeColumn;

        ChangeType(String timeColumn) {
            mTimeColumn = timeColumn;
        }
    }

    public ClearChangesFlagMetaThreadsDbCmd(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
        update.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().mAccount)
                .and().in(MailBoxFolder._ID, getParams().mFolderIds);
        // The value 0 fails the greater-than-zero test in SelectChangedMetaThreadsDbCmd, so the
        // folders cleared here are no longer selected for sync.
        update.updateColumnValue(getParams().mChangeType.mTimeColumn, 0L);
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(update.update());
    }

    public static class Params {
        private final String mAccount;
        private final Collection<Long> mFolderIds;
        private final ChangeType mChangeType;

        public Params(String account, Collection<Long> folderIds, ChangeType changeType) {
            mAccount = account;
            // The ids are copied, so later changes to the caller's collection affect neither the
            // update nor equals and hashCode.
            mFolderIds = new ArrayList<>(folderIds);
            mChangeType = changeType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mChangeType == that.mChangeType && mFolderIds.equals(that.mFolderIds)
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + mFolderIds.hashCode();
            return 31 * result + mChangeType.hashCode();
        }
    }
}
