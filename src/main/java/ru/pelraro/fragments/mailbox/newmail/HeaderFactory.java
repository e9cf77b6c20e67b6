package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Describes the original message's attachments that a new message carries over as text.
 */
public enum HeaderFactory {
    /** Nothing is carried over. */
    NONE {
        @Override
        public AttachmentsDescription createAttachInfo(Context context, MailMessageContent content) {
            return AttachmentsDescription.emptyDescription(context);
        }
    },
    /** The original's link and cloud attachments are listed. */
    ATTACHES {
        @Override
        public AttachmentsDescription createAttachInfo(Context context, MailMessageContent content) {
            return AttachmentsDescription.newBuilder(context, content).appendLinkAttaches().appendCloudAttaches().build();
        }
    };

    public abstract AttachmentsDescription createAttachInfo(Context context, MailMessageContent content);
}
