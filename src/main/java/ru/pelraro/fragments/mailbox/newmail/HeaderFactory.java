package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Describes the original message's attachments that a new message carries over as text.
 */
public enum HeaderFactory {
    /** Nothing is carried over. */
    NONE {
        @Override
        public AttachmentsDescription createAttachInfo(Context context, MessageContent content) {
            return AttachmentsDescription.emptyDescription(context);
        }
    },
    /** The original's link and cloud attachments are listed. */
    ATTACHES {
        @Override
        public AttachmentsDescription createAttachInfo(Context context, MessageContent content) {
            // Only a loaded message has attachment lists; a message rebuilt from stored fields
            // carries its description as stored metadata instead.
            if (!(content instanceof MailMessageContent)) {
                return AttachmentsDescription.emptyDescription(context);
            }
            return AttachmentsDescription.newBuilder(context, (MailMessageContent) content).appendLinkAttaches().appendCloudAttaches().build();
        }
    },
    /** Nothing is carried over; the quote gets the "date, sender wrote:" line. */
    REPLY {
        @Override
        public AttachmentsDescription createAttachInfo(Context context, MessageContent content) {
            return AttachmentsDescription.emptyDescription(context);
        }

        @Override
        public String createHeader(Context context, boolean html, MessageContent content) {
            String from = content.getFromFull() == null ? "" : content.getFromFull();
            String header = context.getString(R.string.newmail_reply_header,
                    HtmlBodyFactory.formatDate(content, context.getResources().getConfiguration().locale), from);
            return html ? TextUtils.htmlEncode(header) : header;
        }
    };

    public abstract AttachmentsDescription createAttachInfo(Context context, MessageContent content);

    /**
     * The line put above the quoted original; escaped for HTML when {@code html}. Empty unless the
     * factory quotes the original.
     */
    public String createHeader(Context context, boolean html, MessageContent content) {
        return "";
    }
}
