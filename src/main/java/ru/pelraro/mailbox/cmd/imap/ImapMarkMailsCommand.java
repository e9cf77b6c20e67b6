/*
 * Pushes one message's local flagged and read state to the server. The stored id is parsed into a
 * folder name and UID, that folder is opened read-write, and only the flags marked as changed in
 * the local bitmask are written. The folder is closed in a finally block, and a UID the server no
 * longer has is skipped without error.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;

class ImapMarkMailsCommand extends ImapCommand<MailMessage, CommandResult> {

    public ImapMarkMailsCommand(MailMessage params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected CommandResult execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return markMails(store);
    }

    protected CommandResult markMails(IMAPStore store) throws MessagingException, IOException {
        MessageLocator params = getValuesConverter().parseId(getParams().getId());
        // Rebuilds the stored bitmask value so that its per-flag change bits can be queried.
        ChangesBitmask localChangesBitmask = new ChangesBitmask.Builder(getParams().getLocalChangesBitmask()).build();

        IMAPFolder folder = (IMAPFolder) store.getFolder(params.getFolderName());
        try {
            folder.open(Folder.READ_WRITE);

            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(params.getUid());
            if (message != null) {
                // Only flags whose change bit is set are written, so an unchanged state on the
                // server is never overwritten.
                if (localChangesBitmask.isFlagUnflagChanged()) {
                    message.setFlag(Flags.Flag.FLAGGED, getParams().isFlagged());
                }
                if (localChangesBitmask.isReadUnreadChanged()) {
                    // Read state maps to SEEN inversely: an unread message clears SEEN.
                    message.setFlag(Flags.Flag.SEEN, !getParams().isUnread());
                }
            }
        } finally {
            closeFolder(folder);
        }
        return new CommandResult();
    }
}
