/*
 * Replaces a message's stored content. request deletes the content row with the same id and
 * account, then inserts the new content under a freshly generated key. It then points each
 * attachment, of all five kinds, at that content and inserts it through store. The order matters:
 * attachments reference the content, so the content must exist with its new key before they are
 * written. InsertContentParams only carries the content, and its equality and hash go by the
 * content's id alone.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Stores the content of a message loaded from the server with its attachments, in place of the
 * content stored for the same message and account before. The count is 1 when stored.
 */
public class InsertMailContentCommand extends DatabaseCommand<InsertMailContentCommand.InsertContentParams, MailMessage, String> {

    public InsertMailContentCommand(Context context, InsertContentParams params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        MailMessageContent content = getParams().getContent();
        Dao<MailMessageContent, Integer> contentDao = getDao(MailMessageContent.class);
        DeleteBuilder<MailMessageContent, Integer> previous = contentDao.deleteBuilder();
        // Matching on both id and account removes only that account's copy. A message with no
        // stored content deletes nothing, and the insert still proceeds.
        previous.where().eq(MailMessageContent._ID, content.getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, content.getAccount());
        previous.delete();
        // Setting the generated key to 0 lets ORMLite assign a new one on create, instead of
        // inserting with the key the earlier row had.
        content.setGeneratedId(0);
        contentDao.create(content);
        for (Attach attach : content.getAttachList()) {
            // Each attachment is linked to the content just created, so its foreign column holds
            // the content's new key.
            attach.setMessageContent(content);
            store(Attach.class, attach);
        }
        for (AttachCloud attach : content.getAttachmentsCloud()) {
            attach.setMessageContent(content);
            store(AttachCloud.class, attach);
        }
        for (AttachLink attach : content.getAttachLinksList()) {
            attach.setMessageContent(content);
            store(AttachLink.class, attach);
        }
        List<AttachCloudStock> stock = content.getAttachmentsCloudStock();
        for (AttachCloudStock attach : stock) {
            attach.setMessageContent(content);
            store(AttachCloudStock.class, attach);
        }
        for (AttachMoney attach : content.getAttachMoney()) {
            attach.setMessageContent(content);
            store(AttachMoney.class, attach);
        }
        // Reaching this line means every insert succeeded, so the count is always 1. A failure
        // leaves the method by SQLException instead.
        return new AsyncDbHandler.CommonResponse<MailMessage, String>(1);
    }

    /**
     * Gets the DAO for the attachment's own class, keyed by Integer, and inserts the attachment
     * with it.
     */
    private <T> void store(Class<T> type, T attach) throws SQLException {
        this.<T, Integer>getDao(type).create(attach);
    }

    public static class InsertContentParams {
        private final MailMessageContent mContent;

        public InsertContentParams(MailMessageContent content) {
            mContent = content;
        }

        public MailMessageContent getContent() {
            return mContent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof InsertContentParams)) return false;
            MailMessageContent other = ((InsertContentParams) o).mContent;
            // Two params with different contents but equal ids are equal. A null id equals only
            // another null id.
            return mContent.getId() != null ? mContent.getId().equals(other.getId()) : other.getId() == null;
        }

        @Override
        public int hashCode() {
            return mContent.getId() != null ? mContent.getId().hashCode() : 0;
        }
    }
}
