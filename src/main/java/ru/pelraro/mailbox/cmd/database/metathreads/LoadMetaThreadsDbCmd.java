/*
 * Reads all meta thread rows of one account in one query, sorted by date in descending order so
 * the newest comes first. Params wraps only the account, and its equals and hashCode compare that
 * account alone, with null handled.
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
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Loads the stored meta threads of an account, the newest first.
 */
public class LoadMetaThreadsDbCmd extends DatabaseCommand<LoadMetaThreadsDbCmd.Params, MetaThread, Integer> {

    public LoadMetaThreadsDbCmd(Context context, Params params) {
        super(context, MetaThread.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        // Passing false to orderBy sorts descending; rows with the same date come back in no
        // defined order.
        return new AsyncDbHandler.CommonResponse<MetaThread, Integer>(dao.queryBuilder()
                .orderBy(MetaThread.COL_NAME_DATE, false)
                .where().eq(MetaThread.COL_NAME_ACCOUNT, getParams().getAccount())
                .query());
    }

    public static class Params {
        private final String mAccount;

        public Params(String account) {
            mAccount = account;
        }

        public String getAccount() {
            return mAccount;
        }

        @Override
        public boolean equals(Object o) {
            // Because && binds tighter than ||, the cast is reached only when o is a Params.
            return this == o || o instanceof Params
                    && (mAccount != null ? mAccount.equals(((Params) o).mAccount) : ((Params) o).mAccount == null);
        }

        @Override
        public int hashCode() {
            return mAccount != null ? mAccount.hashCode() : 0;
        }
    }
}
