/*
 * Loads the attachments of one stored message for one account. It first resolves the message
 * content row from the params id and account, then selects attachments by that row id. It then
 * loads a content object with only the _id column and sets it on every result. Any SQL, interrupt
 * or illegal-state failure comes back as a failed response rather than an exception.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

public class SelectAttachments extends DatabaseCommand<AccountIdParams<String>, Attach, String> {
    public SelectAttachments(Context context, AccountIdParams<String> objectAccountIdParams) {
        super(context, Attach.class, objectAccountIdParams);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<Attach, String> request(Dao<Attach, String> daoAttach) {
        Dao<MailMessageContent, Integer> daoMessageContent = getDao(MailMessageContent.class);
        List<Attach> resultList;
        try {
            // If no content row matches, the helper throws SQLException, which ends as a failed
            // response.
            int messageContentId = findMessageContentRowId(daoMessageContent);

            // E.g. params id 42 resolving to row id 7 selects every attachment whose
            // mMessageContent_id is 7.
            resultList = daoAttach
                    .queryBuilder()
                    .where()
                    .eq("mMessageContent_id", messageContentId)
                    .query();

            // Only the _id column is requested, matched on id equal to the resolved row id for the
            // same account; queryForFirst gives null when no row matches, and that null is then
            // set on every attachment.
            MailMessageContent messageContent = daoMessageContent.queryBuilder().selectColumns("_id").where()
                    .eq("id", messageContentId)
                    .and().eq("account", getParams().getAccount())
                    .queryForFirst();

            for (Attach attach : resultList) {
                attach.setMessageContent(messageContent);
            }

            return new AsyncDbHandler.CommonResponse<Attach, String>(resultList);
        } catch (SQLException e) {
            return new AsyncDbHandler.CommonResponse<Attach, String>(e);
        } catch (InterruptedException e) {
            return new AsyncDbHandler.CommonResponse<Attach, String>(e);
        } catch (IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<Attach, String>(e);
        }
    }

    /**
     * Looks up the content whose _id equals the params id for the params account and returns its
     * row id.
     */
    private int findMessageContentRowId(Dao<MailMessageContent, Integer> contentDao) throws SQLException, InterruptedException, IllegalStateException {
        MailMessageContent messageContentItem = contentDao.queryBuilder().
                where().
                eq("_id", getParams().getId()).
                and().
                eq("account", getParams().getAccount()).queryForFirst();
        if (messageContentItem == null) {
            throw new SQLException("Can`t find MailMessageContent for mailId = " + getParams().getId() + ", account = " + getParams().getAccount());
        }
        return messageContentItem.getRowId();
    }
}
