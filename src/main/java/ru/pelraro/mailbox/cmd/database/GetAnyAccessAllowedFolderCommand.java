/*
 * Returns at most one folder of an account whose access_type is 0, on the "DATABASE" executor. It
 * reuses the LoadFolders query, narrowing its where clause through prepareWhere, and then reduces
 * the resulting list to its first element.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class GetAnyAccessAllowedFolderCommand extends LoadFolders {
    public GetAnyAccessAllowedFolderCommand(Context context, String params) {
        super(context, params);
    }

    @Override
    protected Where<MailBoxFolder, Integer> prepareWhere(Where<MailBoxFolder, Integer> where) throws SQLException {
        // Appends a condition with and(), so the where passed in must already hold a clause for
        // this to combine with.
        return where.and().eq("access_type", 0);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> manager) throws SQLException {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response = super.request(manager);
        // A null or empty list yields a response holding null; otherwise only the first folder in
        // the list's order is returned.
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(response.getList() != null && response.getList().size() > 0 ? response.getList().get(0) : null);
    }
}
