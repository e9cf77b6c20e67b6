/*
 * Sets the ANSWERED flag on one server message located by folder name and UID. The folder is
 * opened read-write only for this call and closed in a finally block. A UID not found leaves the
 * folder untouched, and an empty result is still returned.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.CommandResult;

class ImapMarkMessageAsAnsweredCommand extends ImapCommand<MessageLocator, CommandResult> {

    public ImapMarkMessageAsAnsweredCommand(MessageLocator params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected CommandResult execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return markAsAnswered(store);
    }

    protected CommandResult markAsAnswered(IMAPStore store) throws MessagingException, IOException, CancelledException {
        IMAPFolder folder = (IMAPFolder) store.getFolder(getParams().getFolderName());
        try {
            folder.open(Folder.READ_WRITE);

            Message message = folder.getMessageByUID(getParams().getUid());
            if (message != null) {
                // With true, setFlags adds ANSWERED and leaves the message's other flags as they
                // are.
                message.setFlags(new Flags(Flags.Flag.ANSWERED), true);
            }
        } finally {
            closeFolder(folder);
        }
        return new CommandResult();
    }
}
