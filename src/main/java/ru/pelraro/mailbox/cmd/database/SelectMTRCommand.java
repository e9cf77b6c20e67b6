/*
 * Loads one thread representation by its row id, but only when the thread it points to belongs to
 * the given account, on the executor named "DATABASE". A subquery of the account's thread ids
 * limits the match, so the id of another account's row yields nothing. Params pairs the account
 * name with the id.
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
 * Loads one thread representation by its row id, when its thread belongs to the account; the
 * item is null when there is none.
 */
public class SelectMTRCommand extends DatabaseCommand<SelectMTRCommand.Params, MailThreadRepresentation, Integer> {

    public SelectMTRCommand(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams().mAccountName);
        // queryForFirst returns null when no row passes both conditions, as when the id exists but
        // its thread is under another account.
        MailThreadRepresentation representation = dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_ID, getParams().mId)
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .queryForFirst();
        // The count tells the caller whether anything was found: 1 with the row, 0 with a null
        // item.
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(representation, representation == null ? 0 : 1);
    }

    public static class Params {
        private final String mAccountName;
        private final long mId;

        public Params(String accountName, long id) {
            mAccountName = accountName;
            mId = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mId == that.mId
                    && (mAccountName != null ? mAccountName.equals(that.mAccountName) : that.mAccountName == null);
        }

        @Override
        public int hashCode() {
            // The long id is folded into an int by XOR of its high and low halves, so ids that are
            // equal as longs always hash the same.
            return 31 * (mAccountName != null ? mAccountName.hashCode() : 0) + (int) (mId ^ (mId >>> 32));
        }
    }
}
