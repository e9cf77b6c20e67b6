/*
 * Writes the given folder back to its table row with the DAO's update on the DATABASE single
 * executor. It returns that same folder together with the number of rows the update reported.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class UpdateFolderCommand extends DatabaseCommand<MailBoxFolder, MailBoxFolder, Integer> {

    public UpdateFolderCommand(Context context, MailBoxFolder folder) {
        super(context, MailBoxFolder.class, folder);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // The folder object is both the params and the row to update, so it must already carry its
        // id.
        int updateResult = dao.update(getParams());
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(getParams(), updateResult);
    }
}
