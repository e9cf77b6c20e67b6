/*
 * Deletes the messages with the given UIDs from a named folder: it opens the folder read-write,
 * flags those messages DELETED and expunges them when closing. DeleteParams copies the UID array
 * and compares by content, so two params with the same folder and UIDs are equal.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.Arrays;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.CommandResult;

class ImapDeleteMessagesCommand extends ImapCommand {
    public ImapDeleteMessagesCommand(DeleteParams param, IMAPStore store) {
        super(param, store);
    }

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return deleteMessages(store);
    }

    public static class DeleteParams {

        private final String folderName;
        private final long[] uids;

        public DeleteParams(String folderName, long[] uids) {
            this.folderName = folderName;
            // The copy keeps later changes to the caller's array from altering these params or
            // their hash. A null uids array throws NullPointerException.
            this.uids = Arrays.copyOf(uids, uids.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeleteParams that = (DeleteParams) o;

            if (!folderName.equals(that.folderName)) return false;
            return Arrays.equals(uids, that.uids);

        }

        @Override
        public int hashCode() {
            // The hash is content-based through Arrays.hashCode, so it agrees with the
            // Arrays.equals check above.
            int result = folderName.hashCode();
            result = 31 * result + Arrays.hashCode(uids);
            return result;
        }
    }

    protected CommandResult deleteMessages(IMAPStore store) throws MessagingException, IOException {
        IMAPFolder mailBoxFolder = (IMAPFolder) store.getFolder(((DeleteParams) getParams()).folderName);
        try {
            mailBoxFolder.open(Folder.READ_WRITE);
            // UIDs are turned into Message objects by ImapMessageUtils before they are flagged.
            // The flags are added (true means set).
            mailBoxFolder.setFlags(ImapMessageUtils.getMessagesByUids(mailBoxFolder, ((DeleteParams) getParams()).uids),
                    new Flags(Flags.Flag.DELETED), true);
        } finally {
            // Expunging on close removes every message in the folder that is flagged DELETED, not
            // only these UIDs. It runs even when flagging threw.
            expungeAndCloseFolder(mailBoxFolder);
        }
        return new CommandResult();
    }
}
