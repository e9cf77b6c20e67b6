/*
 * Looks up the archive folder of the account named by the String params, on the "DATABASE"
 * executor. It matches both account and _id equal to MailBoxFolder.FOLDER_ID_ARCHIVE and takes the
 * first row. The response carries the folder with a count of 1, or null with 0.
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
import ru.pelraro.mailbox.content.MailBoxFolder;

public class GetArchiveFolder extends DatabaseCommand<String, MailBoxFolder, Integer> {

    public GetArchiveFolder(Context context, String params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("account", getParams()).and().eq("_id", MailBoxFolder.FOLDER_ID_ARCHIVE);
        // queryForFirst returns null when no row matches, which yields the (null, 0) response
        // below.
        MailBoxFolder rootMailBoxFolder = queryBuilder.queryForFirst();
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(rootMailBoxFolder, rootMailBoxFolder == null ? 0 : 1);
    }
}
