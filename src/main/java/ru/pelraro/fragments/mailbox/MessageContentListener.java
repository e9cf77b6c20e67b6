/*
 * Looks up the URI of an inline attachment by its content id in the loaded message content. A
 * composite command asks for these URIs while it builds the quoted message.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Finds the inline attachments of the quoted message in its loaded content.
 */
public class MessageContentListener implements CompositeCommand.ContentListener {

    private final MailMessageContent content;

    public MessageContentListener(MailMessageContent content) {
        this.content = content;
    }

    @Override
    public String getInlineAttachUri(String cid) {
        // With no content loaded, every lookup returns null.
        if (content != null) {
            for (Attach attach : content.getAttachList(Attach.Disposition.INLINE)) {
                // The first inline attachment with a matching id wins; cid must not be null, since
                // equals is called on it.
                if (cid.equals(attach.getCid())) {
                    return attach.getUri();
                }
            }
        }
        return null;
    }
}
