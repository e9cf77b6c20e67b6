/*
 * Builds editors that mark, move, spam, unspam or delete mail threads from one source folder.
 * Every edit overload ends in edit(List<String>, long), which creates a SingleFolderThreadEditor.
 * Each editor operation builds a database command, runs the source folder access check, wraps the
 * command in a DatabaseFolderAccessCommand and submits it through BaseEditor. Each submitted
 * command gets an undo observer.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.DatabaseFolderAccessCommand;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MoveThreadsDbCmd;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ThreadManager;

class ThreadManagerImpl implements ThreadManager {

    private final DefaultDataManagerImpl mDataManager;

    public ThreadManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<? extends Editor<?>> edit(String threadId, long folderId) {
        return edit(Collections.singletonList(threadId), folderId);
    }

    @Override
    public Editor<? extends Editor<?>> edit(MailThreadRepresentation mailThreadRepresentation) {
        return edit(mailThreadRepresentation.getMailThread().getId(), mailThreadRepresentation.getFolderId());
    }

    @Override
    public Editor<? extends Editor<?>> edit(List<MailThreadRepresentation> threads) {
        // A set of folder ids finds threads from more than one folder. For example, folders 3 and
        // 3 give {3} and pass, while folders 3 and 4 throw.
        Set<Long> folderIds = new HashSet<>();
        List<String> threadIds = new ArrayList<>();
        for (MailThreadRepresentation thread : threads) {
            folderIds.add(thread.getFolderId());
            threadIds.add(thread.getMailThread().getId());
        }
        // An empty list also throws, because its set size is 0.
        if (folderIds.size() != 1) {
            throw new IllegalArgumentException("This method assumes that all representations are from the same folder");
        }
        return edit(threadIds, folderIds.iterator().next());
    }

    @Override
    public Editor<? extends Editor<?>> edit(List<String> threadIds, long folderId) {
        return new SingleFolderThreadEditor(threadIds, folderId);
    }

    @Override
    public Editor<? extends Editor<?>> edit(String[] ids) {
        // The string ids are taken to belong to the data manager's current folder.
        return edit(Arrays.asList(ids), mDataManager.getCurrentFolderId());
    }

    private class SingleFolderThreadEditor extends BaseEditor<SingleFolderThreadEditor> {

        /**
         * Thread ids and source folder are fixed per editor. Every operation acts on all of the
         * ids at once.
         */
        private List<String> mThreadIds;
        private long mSrcFolderId;

        public SingleFolderThreadEditor(List<String> threadIds, long srcFolderId) {
            super(ThreadManagerImpl.this.mDataManager.getApplicationContext(), ThreadManagerImpl.this.mDataManager);
            mThreadIds = threadIds;
            mSrcFolderId = srcFolderId;
        }

        @Override
        public UndoableCommand mark(MarkOperation operation) throws AccessibilityException {
            return submit(new MarkThreadsDbCmd(getContext(), new MarkThreadsDbCmd.MarkThreadsParams(operation, mThreadIds, getLogin(), mSrcFolderId)), MailThreadRepresentation.class);
        }

        @Override
        public UndoableCommand move(long destFolderId) throws AccessibilityException {
            // The destination's access check is queued first. Passing true makes the undo listener
            // recheck the destination folder.
            withPendingAccessCheck(destFolderId);
            return submit(new MoveThreadsDbCmd(getContext(), new MoveThreadsDbCmd.MoveThreadsParams(getLogin(), mThreadIds, mSrcFolderId, destFolderId)), MailThreadRepresentation.class, true);
        }

        @Override
        public UndoableCommand remove() throws AccessibilityException {
            // Removal is allowed only from trash and is done as a move to folder id -1L. Any other
            // folder throws.
            if (mSrcFolderId == MailBoxFolder.FOLDER_ID_TRASH) {
                return move(-1L);
            } else {
                throw new IllegalStateException("Cannot remove thread not being in trash folder");
            }
        }

        @Override
        public UndoableCommand spam() throws AccessibilityException {
            // Spam has no source-folder restriction; it moves to the spam folder from any folder.
            return move(MailBoxFolder.FOLDER_ID_SPAM);
        }

        @Override
        public UndoableCommand unspam() throws AccessibilityException {
            // Unspam is valid only from spam and always moves the threads to inbox.
            if (mSrcFolderId == MailBoxFolder.FOLDER_ID_SPAM) {
                return move(MailBoxFolder.FOLDER_ID_INBOX);
            } else {
                throw new IllegalStateException("Cannot unspam thread not being in spam folder");
            }
        }

        @Override
        public SingleFolderThreadEditor unsubscribe() throws AccessibilityException {
            throw new UnsupportedOperationException("thread unsubscribe is unavailable");
        }

        @Override
        <V> UndoableCommand submit(Command<?, ?> cmd, Class<V> resultTokenId) throws AccessibilityException {
            // Commands that do not move threads, such as mark, submit without a destination
            // recheck.
            return submit(cmd, resultTokenId, false);
        }

        <V> UndoableCommand submit(Command<?, ?> cmd, Class<V> resultTokenId, boolean recheckDestFolder) throws AccessibilityException {
            // The pending checks, including the source folder, run before the command is wrapped.
            getAccessChecker().addPendingFolderAccessCheck(mSrcFolderId).executeChecks();
            DatabaseFolderAccessCommand accessCheckCommand = new DatabaseFolderAccessCommand(getContext(), getMailboxContext());
            // The real command runs inside the access-check command, so the submitted command is
            // the wrapper.
            accessCheckCommand.addCommand(cmd);
            UndoableCommand command = super.submit(accessCheckCommand, resultTokenId);
            // The observer is registered after submit. It gets the account login and the recheck
            // flag.
            command.registerObserver(new JustUndoPreparedListener(ThreadManagerImpl.this.mDataManager, getMailboxContext().getProfile().getLogin(), recheckDestFolder));
            return command;
        }

        private String getLogin() {
            return getProfile().getLogin();
        }

        private MailboxProfile getProfile() {
            return getMailboxContext().getProfile();
        }
    }
}
