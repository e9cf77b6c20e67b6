/*
 * Reads every row of the account table through the DAO and returns them as the response's list of
 * items. The command takes no params, so null is passed up to DatabaseCommand.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Reads every stored account, which also puts them into the mail cache, as the DAO's object cache
 * is.
 */
public class LoadAccountsInMailCacheCmd extends DatabaseCommand<Void, MailboxProfile, String> {

    public LoadAccountsInMailCacheCmd(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // An empty table gives an empty list, not a null response.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(dao.queryForAll());
    }
}
