/*
 * Finds the thread representations of one account that carry at least one of the requested change
 * bits, on the executor named "DATABASE". request first builds a subquery of the account's thread
 * ids from the MailThread table, then filters representations both by that subquery and by a
 * bitwise test on their changes column. Params carries the login and the mask, and its equals and
 * hashCode use both.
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
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads the stored threads of an account that carry any of the given local changes, i.e. those
 * still to be sent to the server.
 */
public class SelectLocalChangedThreadsDbCmd extends DatabaseCommand<SelectLocalChangedThreadsDbCmd.Params, MailThreadRepresentation, Integer> {

    public SelectLocalChangedThreadsDbCmd(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Only the id column is selected, so this builder can serve as the set on the right of the
        // IN below; it is not run on its own.
        QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams().getLogin());
        // The mask's integer value is written into raw SQL, and a row is kept when its changes
        // share any bit with it: mask 6 (binary 110) keeps a row with changes 4, since 4 & 6 = 4,
        // and drops a row with changes 1, since 1 & 6 = 0. A mask of 0 keeps nothing.
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(dao.queryBuilder().where()
                .in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .and().raw("(`" + MailThreadRepresentation.COL_NAME_CHANGES + "` & " + getParams().getChanges().getValue() + ") != 0")
                .query());
    }

    /**
     * The account and the local changes looked for.
     */
    public static class Params {
        private final String mLogin;
        private final ChangesBitmask mChanges;

        public Params(String login, ChangesBitmask changes) {
            mLogin = login;
            mChanges = changes;
        }

        public String getLogin() {
            return mLogin;
        }

        public ChangesBitmask getChanges() {
            return mChanges;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mChanges.equals(that.mChanges) && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            return 31 * (mLogin != null ? mLogin.hashCode() : 0) + mChanges.hashCode();
        }
    }
}
