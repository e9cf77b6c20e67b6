/*
 * Moves messages by UID from one IMAP folder to another and returns a UidMap from their old
 * locations to their new ones. Server capabilities choose the route: a native MOVE when
 * advertised, otherwise copy and then delete. New UIDs are only learned when UIDPLUS is present,
 * so without it the map stays empty. On the copy route, a failed delete in the source is rolled
 * back, and the fresh copies are removed from the target when their UIDs are known.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.Arrays;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImapMoveMessageCommand")
class ImapMoveMessageCommand extends ImapCommand<ImapMoveMessageCommand.MoveParams, UidMap> {

    private final static Log LOG = Log.getLog(ImapMoveMessageCommand.class);

    public ImapMoveMessageCommand(MoveParams params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected UidMap execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return moveMessages(store);
    }

    protected UidMap moveMessages(IMAPStore store) throws MessagingException, IOException {
        UidMap result = new UidMap();
        // Same source and target, or an empty UID array, skip all server work and return an empty
        // map.
        if (!getParams().targetFolder.equals(getParams().sourceFolder) && getParams().uids.length > 0) {
            AppendUID[] uids = moveByCapability(store);
            // Null means the server reported no new UIDs, so no mapping can be recorded.
            if (uids != null) {
                // Keys for the source UIDs are paired with keys for the UIDs the server assigned
                // in the target folder.
                result.put(
                        result.keysFor(getParams().sourceFolder, getParams().uids),
                        result.keysFor(getParams().targetFolder, uids)
                );
            }
        }
        return result;
    }

    private AppendUID[] moveByCapability(IMAPStore store) throws MessagingException {
        return store.hasCapability("MOVE") ?
                moveUsingMoveCommand(store)
                : copyAndDelete(store);
    }

    private AppendUID[] moveUsingMoveCommand(IMAPStore store) throws MessagingException {
        MoveParams params = getParams();
        IMAPFolder sourceFolder = (IMAPFolder) store.getFolder(params.sourceFolder);
        try {
            Folder targetFolder = store.getFolder(params.targetFolder);
            sourceFolder.open(Folder.READ_WRITE);
            Message[] messages = MessageSelector.select(sourceFolder, params.uids);
            if (getStore().hasCapability("UIDPLUS")) {
                // Returning from inside the try still runs the finally, so the source is expunged
                // and closed on this path too.
                return sourceFolder.moveUIDMessages(messages, targetFolder);
            } else {
                sourceFolder.moveMessages(messages, targetFolder);
            }
        } finally {
            expungeAndCloseFolder(sourceFolder);
        }
        // Reached only on the branch without UIDPLUS, where the new UIDs are unknown.
        return null;
    }

    private AppendUID[] copyAndDelete(IMAPStore store) throws MessagingException {
        IMAPFolder sourceFolder = (IMAPFolder) store.getFolder(getParams().sourceFolder);
        IMAPFolder targetFolder = (IMAPFolder) store.getFolder(getParams().targetFolder);
        AppendUID[] appendUIDs = null;
        try {
            sourceFolder.open(Folder.READ_WRITE);
            Message[] messages = MessageSelector.select(sourceFolder, getParams().uids);
            LOG.d(messages.length + " messages will be moved");

            if (getStore().hasCapability("UIDPLUS")) {
                appendUIDs = sourceFolder.copyUIDMessages(messages, targetFolder);
            } else {
                sourceFolder.copyMessages(messages, targetFolder);
            }

            // The copy has already succeeded, so the delete runs in its own try and can be undone
            // if flagging or expunging fails.
            try {
                sourceFolder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                sourceFolder.expunge();
            } catch (MessagingException exc) {
                // Rollback: clears DELETED in the source and closes it. When new UIDs are known,
                // the copies in the target are deleted so the messages do not end up in both
                // folders. The original exception is then rethrown.
                sourceFolder.setFlags(messages, new Flags(Flags.Flag.DELETED), false);
                closeFolder(sourceFolder);
                if (appendUIDs != null) {
                    markDeletedByUid(targetFolder, extractUids(appendUIDs));
                }
                throw exc;
            }
        } finally {
            expungeAndCloseFolder(sourceFolder);
        }
        return appendUIDs;
    }

    /**
     * Opens the folder read-write, flags the listed UIDs deleted, and relies on the closing
     * expunge to remove them.
     */
    private void markDeletedByUid(IMAPFolder folder, long[] uids) throws MessagingException {
        try {
            folder.open(Folder.READ_WRITE);
            folder.setFlags(MessageSelector.select(folder, uids), new Flags(Flags.Flag.DELETED), true);
        } finally {
            expungeAndCloseFolder(folder);
        }
    }

    /**
     * Keeps the AppendUID order, so index i of the result is the target UID of the i-th copied
     * message.
     */
    private long[] extractUids(AppendUID[] appendUIDs) {
        long[] uids = new long[appendUIDs.length];
        for (int i = 0; i < appendUIDs.length; ++i) {
            uids[i] = appendUIDs[i].uid;
        }
        return uids;
    }

    /**
     * Value object for one move request. The UID array is copied on construction, and equals and
     * hashCode compare the array by content together with both folder names.
     */
    public static class MoveParams {
        private final String sourceFolder;
        private final String targetFolder;
        private final long[] uids;

        public MoveParams(long[] uids, String sourceFolder, String targetFolder) {
            this.uids = Arrays.copyOf(uids, uids.length);
            this.sourceFolder = sourceFolder;
            this.targetFolder = targetFolder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MoveParams that = (MoveParams) o;

            if (!Arrays.equals(uids, that.uids)) return false;
            if (!sourceFolder.equals(that.sourceFolder)) return false;
            return targetFolder.equals(that.targetFolder);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(uids);
            result = 31 * result + sourceFolder.hashCode();
            result = 31 * result + targetFolder.hashCode();
            return result;
        }
    }
}
