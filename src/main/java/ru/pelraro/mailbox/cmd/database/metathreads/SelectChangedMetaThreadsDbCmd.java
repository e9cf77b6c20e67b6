/*
 * Loads the folders of one account that still have a pending meta thread change of one kind. It
 * does this by testing the chosen time column for a value above zero. ChangeType maps the kind to
 * the mark time or the move time column, and Params pairs it with the account.
 * ClearChangesFlagMetaThreadsDbCmd sets these columns back to 0, which removes a folder from this
 * result.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads the folders of an account whose meta thread was marked read or cleared locally and not yet
 * on the server: those with a mark time, or with a move time.
 */
public class SelectChangedMetaThreadsDbCmd extends DatabaseCommand<SelectChangedMetaThreadsDbCmd.Params, MailBoxFolder, Integer> {

    /**
     * It maps to the same two columns as ClearChangesFlagMetaThreadsDbCmd.ChangeType, but it is a
     * separate type, so a constant of one cannot be passed where the other is expected.
     */
    public enum ChangeType {
        MARK(MailBoxFolder.COL_NAME_MARK_TIME),
        MOVE(MailBoxFolder.COL_NAME_MOVE_TIME);

        private final String mTimeColumn;

        ChangeType(String timeColumn) {
            mTimeColumn = timeColumn;
        }

        String getTimeColumn() {
            return mTimeColumn;
        }
    }

    public SelectChangedMetaThreadsDbCmd(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // A time of 0 counts as nothing pending. A folder with mark time 1500 and move time 0 is
        // returned for MARK but not for MOVE.
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().mAccount)
                .and().gt(getParams().mChangeType.getTimeColumn(), 0)
                .query());
    }

    public static class Params {
        private final String mAccount;
        private final ChangeType mChangeType;

        public Params(String account, ChangeType changeType) {
            mAccount = account;
            mChangeType = changeType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mChangeType == that.mChangeType
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            return 31 * (mAccount != null ? mAccount.hashCode() : 0) + mChangeType.hashCode();
        }
    }
}
