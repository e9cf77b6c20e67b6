package ru.pelraro.mailbox.cmd.imap;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;

/**
 * Picks the messages of an open folder by UID, leaving out UIDs that no longer exist.
 */
final class MessageSelector {

    private MessageSelector() {
    }

    static Message[] select(UIDFolder folder, long[] uids) throws MessagingException {
        List<Message> found = new ArrayList<>();
        for (Message message : folder.getMessagesByUID(uids)) {
            if (message != null) {
                found.add(message);
            }
        }
        return found.toArray(new Message[0]);
    }
}
