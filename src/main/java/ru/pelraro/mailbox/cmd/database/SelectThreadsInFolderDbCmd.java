/*
 * Loads a page of thread representations in one folder of one account, newest by date first and
 * cut at a limit, on the executor named "DATABASE". The folder is matched by the id on the
 * representation, and the account through a subquery of the account's thread ids, so a folder id
 * shared between accounts still yields only this account's threads. Params holds folder id,
 * account and limit.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Loads the first threads of an account's folder as the list shows them, the newest first, up to
 * a limit.
 */
public class SelectThreadsInFolderDbCmd extends DatabaseCommand<SelectThreadsInFolderDbCmd.Params, MailThreadRepresentation, Integer> {

    public SelectThreadsInFolderDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Only the thread id column is selected, so the builder can act as the set in the IN
        // condition below.
        QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams().mAccount);
        // Descending date order with the limit keeps the newest rows: with 100 threads in the
        // folder and a limit of 30, the 30 with the latest dates come back.
        QueryBuilder<MailThreadRepresentation, Integer> query = dao.queryBuilder()
                .orderBy(MailThreadRepresentation.COL_NAME_DATE, false)
                .limit((long) getParams().mLimit);
        query.where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().mFolderId)
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads);
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(query.query());
    }

    public static class Params {
        private final long mFolderId;
        private final String mAccount;
        private final int mLimit;

        public Params(long folderId, String account, int limit) {
            mFolderId = folderId;
            mAccount = account;
            mLimit = limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mFolderId == that.mFolderId && mLimit == that.mLimit
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            // The folder id is folded from long to int by XOR of its halves, then account and
            // limit are mixed in, the same fields equals compares.
            int result = (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
            return 31 * result + mLimit;
        }
    }
}
