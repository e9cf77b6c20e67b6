/*
 * Reads the body and header fields of one message, picked by message id and account, from the
 * mail_message_content table, then writes the loaded content back onto the matching message row.
 * ContentParams names which body variants to read. resolveContentTypes turns that choice into the
 * list handed to PanelHost, together with a fixed list of message columns. When a preset content
 * object is given, no database access happens and that object is returned as it is.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.list.UnmodifiableList;

import ru.pelraro.mailbox.cmd.BoundedResultQueueHandler;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

public class SelectMailContent extends DatabaseCommand<SelectMailContent.ContentParams, MailMessageContent, Integer> {

    /**
     * Each constant pairs a body column with the setter that stores its value; EMPTY has an empty
     * column name, and setToContent leaves the content untouched for it because the switch has no
     * case for it.
     */
    public enum ContentType implements PanelHost.ContentField<MailMessageContent> {
        HTML("let_body_html"),
        FORMATTED_HTML("formatted_html_body"),
        PLAIN_TEXT("let_body_plain"),
        EMPTY("");

        private String mColumnName;

        ContentType(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String getColumnName() {
            return mColumnName;
        }

        @Override
        public void setToContent(MailMessageContent content, String value) {
            switch (this) {
                case HTML:
                    content.setBodyHTML(value);
                    break;
                case FORMATTED_HTML:
                    content.setFormattedBody(value);
                    break;
                case PLAIN_TEXT:
                    content.setBodyPlain(value);
                    break;
            }
        }
    }

    public static class ContentParams extends AccountIdParams<String> {

        private final List<ContentType> contentTypes;

        public ContentParams(String messageId, String accountId, ContentType... contentTypes) {
            super(messageId, accountId);
            // Arrays.asList is a view over the varargs array, so copying into an ArrayList before
            // wrapping detaches the stored list from the caller's array.
            this.contentTypes = new UnmodifiableList<>(new ArrayList<>(Arrays.asList(contentTypes)));
        }

        public List<ContentType> getContentTypes() {
            return contentTypes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ContentParams that = (ContentParams) o;

            // List equality is order-sensitive, so params asking for HTML then PLAIN_TEXT are not
            // equal to params asking for PLAIN_TEXT then HTML.
            return contentTypes != null ? contentTypes.equals(that.contentTypes) : that.contentTypes == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (contentTypes != null ? contentTypes.hashCode() : 0);
            return result;
        }
    }

    /**
     * When non-null, request returns it with count 1 and skips both the load and the store step;
     * null means the content is read from the database.
     */
    private final MailMessageContent presetContent;

    public SelectMailContent(Context context, ContentParams params) {
        this(context, params, null);
    }

    public SelectMailContent(Context context, ContentParams params, MailMessageContent presetContent) {
        super(context, MailMessageContent.class, params);
        this.presetContent = presetContent;
    }

    @NonNull
    @Override
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.ClassReusePolicy(this, BoundedResultQueueHandler.class);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        final AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response;
        // Content is stored back only when the load found an item; a load failure or a missing row
        // leaves the message untouched.
        if (presetContent == null) {
            response = loadContent(dao);
            if (response.getItem() != null) {
                storeContent(response.getItem());
            }
        } else {
            response = new AsyncDbHandler.CommonResponse<>(presetContent, 1);
        }
        return response;
    }

    private AsyncDbHandler.CommonResponse<MailMessageContent, Integer> loadContent(Dao<MailMessageContent, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response;
        try {
            Where<MailMessageContent, Integer> where = dao.queryBuilder().where()
                    .eq("_id", getParams().getId())
                    .and().eq("account", getParams().getAccount());
            PanelHost<MailMessageContent, Integer> panelHost = new PanelHost<>(dao,
                    "mail_message_content", resolveContentTypes(),
                    getMessageColumns(), where);
            MailMessageContent content = panelHost.load();
            // No matching content row gives a response with count 0 and no item.
            if (content == null) {
                response = new AsyncDbHandler.CommonResponse<>(0);
            } else {
                response = new AsyncDbHandler.CommonResponse<>(content, 1);
            }
        } catch (SQLException e) {
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }

    /**
     * Reads the message with the same id and account and, if one exists, lets ListItem update it
     * from the loaded content and the current configuration; with no such message nothing is
     * written.
     */
    private void storeContent(MailMessageContent content) throws SQLException {
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        final MailMessage eMail = queryMessage(messageDao);
        if (eMail != null) {
            final ListItem listItem = new ListItem(messageDao, content, ru.pelraro.ConfigurationProvider2.from(getContext()).getConfiguration());
            listItem.update(eMail);
        }
    }

    /**
     * EMPTY anywhere in the list wins and yields no body columns, so (HTML, EMPTY) gives an empty
     * list. An empty list asks for all three bodies in the order FORMATTED_HTML, HTML, PLAIN_TEXT.
     * Otherwise the given list is used unchanged.
     */
    private List<ContentType> resolveContentTypes() {
        final List<ContentType> result;
        final List<ContentType> contentTypes = getParams().getContentTypes();
        if (contentTypes.contains(ContentType.EMPTY)) {
            result = Collections.emptyList();
        } else if (contentTypes.isEmpty()) {
            result = Arrays.asList(ContentType.FORMATTED_HTML, ContentType.HTML, ContentType.PLAIN_TEXT);
        } else {
            result = contentTypes;
        }
        return result;
    }

    /**
     * Returns null when no message matches, which storeContent treats as nothing to update.
     */
    private MailMessage queryMessage(Dao<MailMessage, Integer> dao) throws SQLException {
        return dao.queryBuilder().where()
                .eq("_id", getParams().getId())
                .and().eq("account", getParams().getAccount())
                .queryForFirst();
    }

    /**
     * Builds a fresh mutable list on each call, using an anonymous ArrayList subclass whose
     * initializer adds the columns; these names go to PanelHost alongside the chosen body columns.
     */
    private List<String> getMessageColumns() {
        return new ArrayList<String>() {
            {
                add("id");
                add("_id");
                add("has_images");
                add("account");
                add("has_inline");
                add("attachlinks_duedate");
                add("from");
                add("to");
                add("is_flagged");
                add("is_forwarded");
                add("is_unreaded");
                add("is_replied");
                add("next_id");
                add("prev_id");
                add("from_full");
                add("subject");
                add("reply_to");
                add("reply_all_to");
                add("reply_all_cc");
                add("copy");
                add("blind_copy");
                add("date_full");
                add("attachlinks_group_id");
                add("attachments");
                add("attachlinks");
                add("attach_cloud");
                add("attach_cloud_stock");
                add("attach_money");
                add("can_unsubscribe");
                add("meta");
                add("trusted_url_name");
                add("dkim");
                add("smart_reply");
            }
        };
    }
}
