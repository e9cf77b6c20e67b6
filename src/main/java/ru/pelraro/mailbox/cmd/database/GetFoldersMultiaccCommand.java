/*
 * Lists folders of every account, since no account filter is applied, on the "DATABASE" executor.
 * It excludes the drafts, sent, spam, trash and archive ids and sorts the rest by "index"
 * ascending.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class GetFoldersMultiaccCommand extends DatabaseCommand<Void, MailBoxFolder, Integer> {

    public GetFoldersMultiaccCommand(Context context) {
        super(context, MailBoxFolder.class, null);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<MailBoxFolder, Integer> where = queryBuilder.where();
        // Each where.ne call adds a clause to the same Where, and where.and with five arguments
        // joins those five into one AND.
        try {
            where.and(
                    where.ne("_id", MailBoxFolder.FOLDER_ID_DRAFTS),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_SENT),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_SPAM),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_TRASH),
                    where.ne("_id", MailBoxFolder.FOLDER_ID_ARCHIVE)
            );
        } catch (SQLException e) {
            // A failure while building the condition is only printed, and the query below still
            // runs.
            e.printStackTrace();
        }
        queryBuilder.orderBy("index", true);
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(queryBuilder.query());
    }

}
