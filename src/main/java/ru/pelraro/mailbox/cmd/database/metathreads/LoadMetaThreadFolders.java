/*
 * Narrows a set of folder ids to the folders of an account that have a meta thread. It runs one
 * folder query with a subquery over the meta thread table. Params holds a copy of the ids and the
 * account, and request returns the matching folder rows.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Of the given folders of an account, loads those that a meta thread of the account stands for.
 */
public class LoadMetaThreadFolders extends DatabaseCommand<LoadMetaThreadFolders.Params, MailBoxFolder, Integer> {

    public LoadMetaThreadFolders(Context context, Collection<Long> folderIds, String account) {
        super(context, MailBoxFolder.class, new Params(folderIds, account));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // Selecting only the folder id column lets this builder serve as the IN subquery below; it
        // is limited to the same account as the outer query.
        QueryBuilder<MetaThread, Integer> metaFolders = this.<MetaThread, Integer>getDao(MetaThread.class).queryBuilder()
                .selectColumns(MetaThread.COL_NAME_FOLDER_ID);
        metaFolders.where().eq(MetaThread.COL_NAME_ACCOUNT, getParams().mAccount);
        // The three conditions intersect. For given ids [1, 2, 3] and meta threads in folders 2, 3
        // and 9, folders 2 and 3 are returned; an id that belongs to another account's folder
        // fails the account test.
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().mAccount)
                .and().in(MailBoxFolder._ID, getParams().mFolderIds)
                .and().in(MailBoxFolder._ID, metaFolders)
                .query());
    }

    public static class Params {
        private final Collection<Long> mFolderIds;
        private final String mAccount;

        Params(Collection<Long> folderIds, String account) {
            // The ids are copied, so a caller that changes its collection later changes neither
            // the query nor equality.
            mFolderIds = new ArrayList<>(folderIds);
            mAccount = account;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mFolderIds.equals(that.mFolderIds)
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            return 31 * mFolderIds.hashCode() + (mAccount != null ? mAccount.hashCode() : 0);
        }
    }
}
