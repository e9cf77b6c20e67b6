/*
 * Deletes every message in the folder named by the String param: it opens the folder read-write,
 * flags all messages DELETED and expunges them.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.CommandResult;

class ImapClearFolderCommand extends ImapCommand {

    public ImapClearFolderCommand(String param, IMAPStore store) {
        super(param, store);
    }

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return clearFolder(store);
    }

    protected CommandResult clearFolder(IMAPStore store) throws MessagingException, IOException {
        IMAPFolder folder = (IMAPFolder) store.getFolder((String) getParams());
        try {
            folder.open(Folder.READ_WRITE);
            // Message numbers are 1-based, so a folder with 40 messages is flagged over 1..40. An
            // empty folder skips setFlags, since 1..0 is not a valid range.
            if (folder.getMessageCount() > 0) {
                folder.setFlags(1, folder.getMessageCount(), new Flags(Flags.Flag.DELETED), true);
                folder.expunge();
            }
        } finally {
            // This runs even if open or setFlags threw. If open failed, the folder is not open and
            // nothing happens.
            expungeAndCloseFolder(folder);
        }
        return new CommandResult();
    }
}
