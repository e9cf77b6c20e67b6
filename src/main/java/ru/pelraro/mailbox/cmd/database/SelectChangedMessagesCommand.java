/*
 * Selects all messages of the current account whose changes column is non-zero, that is, messages
 * with any pending local change, and returns them with their count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class SelectChangedMessagesCommand extends DatabaseCommand<BaseParams, MailMessage, Integer> {
    public SelectChangedMessagesCommand(Context context, BaseParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {

        List<MailMessage> mailBoxFolders = dao.queryBuilder().where()
                .ne("changes", 0)
                .and().eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .query();
        // The list size is passed as the count, so an empty result gives a response with count 0.
        return new AsyncDbHandler.CommonResponse<>(mailBoxFolders, mailBoxFolders.size(), null);
    }
}
