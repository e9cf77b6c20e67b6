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
    };

    public abstract AttachmentsDescription createAttachInfo(Context context, MessageContent content);
}
