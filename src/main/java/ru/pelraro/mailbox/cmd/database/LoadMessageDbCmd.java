/*
 * Queries the message table for rows whose server id and account both match the params, and
 * returns them as the response's list of items.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads the stored message of an account by its server id; the list is empty when there is none.
 */
public class LoadMessageDbCmd extends DatabaseCommand<AccountIdParams<String>, MailMessage, Integer> {

    public LoadMessageDbCmd(Context context, AccountIdParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // query(), rather than queryForFirst, returns a list, so the caller gets an empty list
        // when nothing matches and reads the message from it otherwise. The account condition
        // keeps out a message of another account that has the same id.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(dao.queryBuilder().where()
                .eq(MailMessage._ID, getParams().getId())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount())
                .query());
    }
}
