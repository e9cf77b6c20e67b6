package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Forgets when the threads of a folder of an account were last loaded, so the next load takes
 * them all again (after the folder was unlocked, for example). The count is the number of folders
 * changed.
 */
public class DropLastModifiedCommand extends DatabaseCommand<AccountIdParams<Long>, MailBoxFolder, Integer> {

    public DropLastModifiedCommand(Context context, AccountIdParams<Long> params) {
        super(context, MailBoxFolder.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
        update.where().eq(MailBoxFolder._ID, getParams().getId())
                .and().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getAccount());
        update.updateColumnValue(MailBoxFolder.COL_NAME_THREADS_LAST_MODIFIED, 0L);
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(update.update());
    }
}
