/*
 * Counts thread representations, which are the rows placing a thread in a folder. A row counts
 * only when its folder is the params id and its thread belongs to the params account. Ownership is
 * checked with an IN subquery over the mail_thread ids of that account.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Counts the stored threads of an account in a folder (the params' id).
 */
public class CountThreadsInFolderDbCmd extends DatabaseCommand<AccountIdParams<Long>, MailThreadRepresentation, Integer> {

    public CountThreadsInFolderDbCmd(Context context, AccountIdParams<Long> params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The thread DAO comes from the base class, because the DAO passed to request is the one
        // for representations.
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        // Only the id column is selected, because IN compares against a single-column subquery.
        QueryBuilder<MailThread, Integer> accountThreads = threadDao.queryBuilder().selectColumns(MailThread.COL_NAME_ID);
        accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams().getAccount());
        // The subquery is embedded in this COUNT, so the whole check runs as one SQL statement
        // rather than loading the thread ids.
        long count = dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getId())
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .countOf();
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>((int) count);
    }
}
