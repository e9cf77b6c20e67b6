package ru.pelraro.mailbox.cmd.imap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

/**
 * Message lookups shared by the IMAP commands.
 */
final class ImapMessageUtils {

    private ImapMessageUtils() {
    }

    /**
     * The existing messages among the UIDs, in the order of the UIDs.
     */
    static Message[] getMessagesByUids(UIDFolder folder, long[] uids) throws MessagingException {
        return MessageSelector.select(folder, uids);
    }
}
