/*
 * Finds a thread through one of its messages. request first looks up the message by id and account
 * in the message table, then reads the thread that message names, again limited to the same
 * account.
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
import ru.pelraro.mailbox.content.MailThread;

/**
 * Reads the stored thread of a message (the params' id) of an account. The response holds it as
 * its item, with a count of 1, or no item and a count of 0.
 */
public class LoadThread extends DatabaseCommand<AccountIdParams<String>, MailThread, Integer> {

    public LoadThread(Context context, AccountIdParams<String> params) {
        super(context, MailThread.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) throws SQLException {
        Dao<MailMessage, Integer> messages = getDao(MailMessage.class);
        MailMessage message = messages.queryBuilder().where()
                .eq(MailMessage._ID, getParams().getId())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
        // No thread is read when the message is missing or has no thread id, so both cases give a
        // null item. The thread query uses the params' account, not a value taken from the
        // message.
        MailThread thread = message == null || message.getMailThreadId() == null ? null : dao.queryBuilder().where()
                .eq(MailThread._ID, message.getMailThreadId())
                .and().eq(MailThread.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
        // The count mirrors the item: it is 1 when a thread was found and 0 otherwise.
        return new AsyncDbHandler.CommonResponse<MailThread, Integer>(thread, thread == null ? 0 : 1);
    }
}
