package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Reads a folder of an account by its server id straight from the table. The response's object
 * is the folder, or {@code null} when the account has no such folder.
 */
public class LoadFolderDirect extends DatabaseCommand<AccountIdParams<Long>, MailBoxFolder, Integer> {

    public LoadFolderDirect(Context context, AccountIdParams<Long> params) {
        super(context, MailBoxFolder.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        MailBoxFolder folder = dao.queryBuilder().where()
                .eq(MailBoxFolder._ID, getParams().getId())
                .and().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>((Object) folder);
    }
}
