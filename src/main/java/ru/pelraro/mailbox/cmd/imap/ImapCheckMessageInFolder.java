/*
 * Answers whether a folder holds a copy of a message by searching it on the server for the
 * message's Message-ID. The folder is opened read-only for the search and closed again whether the
 * search succeeds or throws. Params compare by message and folder name.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;

/**
 * Whether a folder already holds a message with the same Message-ID (a server that keeps sent
 * mail by itself has already stored it). A message without a Message-ID is never found.
 */
class ImapCheckMessageInFolder extends ImapCommand<ImapCheckMessageInFolder.CheckParams, Boolean> {

    ImapCheckMessageInFolder(IMAPStore store, CheckParams params) {
        super(params, store);
    }

    @Override
    protected Boolean execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        String messageId = getParams().message.getMessageID();
        // With no Message-ID there is nothing to search for, so the folder is not opened at all.
        if (messageId == null) {
            return false;
        }
        Folder folder = store.getFolder(getParams().folderName);
        try {
            folder.open(Folder.READ_ONLY);
            // Any match counts, so two stored copies with the same id still give true.
            return folder.search(new MessageIDTerm(messageId)).length > 0;
        } finally {
            // Closing in finally releases the folder even when open or search throws.
            closeFolder(folder);
        }
    }

    static class CheckParams {
        private final MimeMessage message;
        private final String folderName;

        CheckParams(MimeMessage message, String folderName) {
            this.message = message;
            this.folderName = folderName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CheckParams)) return false;
            CheckParams that = (CheckParams) o;
            // Equality delegates to the message's own equals, so the two params match only when
            // their messages compare equal that way.
            return message.equals(that.message) && folderName.equals(that.folderName);
        }

        @Override
        public int hashCode() {
            return 31 * message.hashCode() + folderName.hashCode();
        }
    }
}
