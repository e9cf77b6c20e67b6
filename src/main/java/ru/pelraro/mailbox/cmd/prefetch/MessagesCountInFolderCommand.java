/*
 * Counts the stored messages that belong to one folder of one account and returns the count inside
 * a database response.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class MessagesCountInFolderCommand extends DatabaseCommand<AccountIdParams, MailMessage, Integer> {

    public MessagesCountInFolderCommand(Context context, AccountIdParams accountIdParams) {
        super(context, MailMessage.class, accountIdParams);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Runs on the executor named DATABASE, the same one each database command in this document
        // asks for.
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // Matches mFolder against the params id and account against the params account; the long
        // from countOf is cast to int, and SQL errors propagate to the caller.
        final int count = (int) dao.countOf(dao.queryBuilder().setCountOf(true).where().eq("mFolder", getParams().getId()).and().eq("account", getParams().getAccount()).prepare());
        return new AsyncDbHandler.CommonResponse(count);
    }
}
