/*
 * Counts the representation rows, one per thread shown in a folder, for a given folder id. A row
 * counts only when its thread's mail_thread row belongs to the params account. The thread ids of
 * that account come from an IN subquery, so the count runs as one statement.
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
 * Counts the account's threads in one folder, as {@link GetMessagesSizeInFolderDbCmd} counts its
 * messages.
 */
public class GetRepresentationsSizeInFolderDbCmd extends DatabaseCommand<GetRepresentationsSizeInFolderDbCmd.FolderParams, MailThreadRepresentation, Integer> {

    public GetRepresentationsSizeInFolderDbCmd(Context context, FolderParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The subquery selects only the thread id column, because the IN clause compares against
        // one column.
        QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams().getAccount());
        // The folder condition is joined with AND, so a thread of another account in the same
        // folder id is not counted.
        long count = dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getFolderId())
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .countOf();
        // The long count is narrowed to the int that the response carries.
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>((int) count);
    }

    /**
     * This subclass adds no field; it gives this command its own params type, built from account
     * and folder id.
     */
    public static class FolderParams extends GetMessagesSizeInFolderDbCmd.FolderParams {

        public FolderParams(String account, long folderId) {
            super(account, folderId);
        }
    }
}
