/*
 * Deletes a message in two statements: first its content row, then the message row. Both are
 * matched by the same server id and account, so a message with that id in another account stays.
 * Only the message delete decides the returned count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Deletes a stored message (by server id) of an account, with its content, once the server says
 * there is no such message. The count is the number of messages deleted.
 */
public class DeleteMessageCommand extends DatabaseCommand<AccountIdParams<?>, MailMessage, Integer> {

    public DeleteMessageCommand(Context context, AccountIdParams<?> params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // The content row is looked up through its own DAO, fetched from the base class by entity
        // class.
        DeleteBuilder<MailMessageContent, Integer> content = this.<MailMessageContent, Integer>getDao(MailMessageContent.class).deleteBuilder();
        content.where().eq(MailMessageContent._ID, getParams().getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, getParams().getAccount());
        // The number of content rows removed is not kept or reported.
        content.delete();
        DeleteBuilder<MailMessage, Integer> message = dao.deleteBuilder();
        message.where().eq(MailMessage._ID, getParams().getId())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount());
        // The count is 0 when no message row matched, even if a content row was deleted just
        // before.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(message.delete());
    }
}
