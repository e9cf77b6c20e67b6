/*
 * Deletes thread representations, threads, messages and folders. With a null account it empties
 * all four tables; otherwise it deletes only that account's rows. The counts from each table are
 * summed into the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Deletes the stored mail of an account (the params): its folders, threads and messages; with no
 * account, the mail of every account. The count is the number of rows deleted.
 */
public class ClearMailContentCmd extends DatabaseCommand<String, MailMessage, Integer> {

    public ClearMailContentCmd(Context context, String account) {
        super(context, MailMessage.class, account);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        String account = getParams();
        Dao<MailThreadRepresentation, Integer> representations = getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> threads = getDao(MailThread.class);
        Dao<MailBoxFolder, Integer> folders = getDao(MailBoxFolder.class);
        // The counts are added: for example, 3 representations, 2 threads, 10 messages and 4
        // folders give 19.
        int deleted;
        if (account == null) {
            // With a null account, each table is emptied whole through clearTable, using its DAO's
            // connection source.
            deleted = TableUtils.clearTable(representations.getConnectionSource(), MailThreadRepresentation.class)
                    + TableUtils.clearTable(threads.getConnectionSource(), MailThread.class)
                    + TableUtils.clearTable(dao.getConnectionSource(), MailMessage.class)
                    + TableUtils.clearTable(folders.getConnectionSource(), MailBoxFolder.class);
        } else {
            // Representations are matched through the ids of the account's threads, not by an
            // account column.
            QueryBuilder<MailThread, Integer> accountThreads = threads.queryBuilder()
                    .selectColumns(MailThread.COL_NAME_ID);
            accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, account);
            DeleteBuilder<MailThreadRepresentation, Integer> deleteRepresentations = representations.deleteBuilder();
            deleteRepresentations.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads);
            // Representations are deleted first because their subquery reads the thread table,
            // which the next delete clears of this account's threads. In the reverse order the
            // subquery would find nothing and the representations would remain.
            deleted = deleteRepresentations.delete()
                    + deleteByAccount(threads, MailThread.COL_NAME_ACCOUNT, account)
                    + deleteByAccount(dao, MailMessage.COL_NAME_ACCOUNT, account)
                    + deleteByAccount(folders, MailBoxFolder.COL_NAME_ACCOUNT, account);
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(deleted);
    }

    /**
     * Deletes every row whose account column equals the account and returns how many were removed.
     */
    private static <T> int deleteByAccount(Dao<T, Integer> dao, String accountColumn, String account) throws SQLException {
        DeleteBuilder<T, Integer> delete = dao.deleteBuilder();
        delete.where().eq(accountColumn, account);
        return delete.delete();
    }
}
