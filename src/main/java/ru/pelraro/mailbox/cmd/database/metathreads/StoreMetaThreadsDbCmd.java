/*
 * Replaces the stored meta threads of one account with a new list. request deletes every row of
 * the account, creates a row for each given meta thread, and returns that same list as its result.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Stores the meta threads the server's smart status of the inbox gathered, in place of the
 * account's stored ones (which the cache of the screens drops and takes through the DAO).
 */
public class StoreMetaThreadsDbCmd extends DatabaseCommand<StoreMetaThreadsDbCmd.Params, MetaThread, Integer> {

    public StoreMetaThreadsDbCmd(Context context, String account, List<MetaThread> metaThreads) {
        super(context, MetaThread.class, new Params(account, metaThreads));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        // Deleting first means a meta thread missing from the new list is not kept; an empty list
        // leaves the account with no meta threads.
        dao.delete(dao.queryForEq(MetaThread.COL_NAME_ACCOUNT, getParams().account));
        for (MetaThread metaThread : getParams().metaThreads) {
            dao.create(metaThread);
        }
        return new AsyncDbHandler.CommonResponse<MetaThread, Integer>(getParams().metaThreads);
    }

    public static class Params {
        private final String account;
        private final List<MetaThread> metaThreads;

        Params(String account, List<MetaThread> metaThreads) {
            this.account = account;
            // The caller's own list is kept, not a copy, and it is both written to the table and
            // returned.
            this.metaThreads = metaThreads;
        }
    }
}
