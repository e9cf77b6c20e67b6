/*
 * Gives callers an editor over a fixed set of mail ids that turns mark, move, remove, spam, unspam
 * and unsubscribe requests into undoable commands. Each operation first queues folder access
 * checks on the editor's checker and then reaches the three-argument submit. That submit runs the
 * queued checks, hands the command to BaseEditor and attaches an undo listener bound to the
 * current account's login. The data manager supplies the application context, the current folder
 * id and the listener's target.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.SetMessagesFlagCompositeCommand;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.UpdateMoveFlagCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailManagerImpl", logLevel = Level.D)
public class MailManagerImpl implements MailManager {
    private final static Log LOG = Log.getLog(MailManagerImpl.class);
    /**
     * Source of the application context and current folder id for every editor, and the object the
     * undo listener is registered against.
     */
    private final DefaultDataManagerImpl mDataManager;

    public MailManagerImpl(DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public MailEditor edit(String[] mailIds) {
        return new MailEditor(mailIds);
    }

    @Override
    public MailEditor edit(String mailId) {
        // Wraps the single id in a one-element array so both edit overloads share the same editor.
        return new MailEditor(new String[] {mailId});
    }

    public class MailEditor extends BaseEditor<MailEditor> {
        private String[] mMailIds;

        public MailEditor(String[] mailIds) {
            super(mDataManager.getApplicationContext(), mDataManager);
            // The ids are copied, so later changes to the caller's array do not alter which mails
            // a pending command affects.
            mMailIds = Arrays.copyOf(mailIds, mailIds.length);
        }

        @Override
        public UndoableCommand mark(MarkOperation markOperation)
                throws AccessibilityException {
            // Marking touches only the current folder, so that is the single folder checked before
            // submitting.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());

            return submit(new SetMessagesFlagCompositeCommand(mDataManager.getApplicationContext(),
                    getMailboxContext(),
                    markOperation,
                    mMailIds), MailMessage.class);
        }

        @Override
        public UndoableCommand move(long dstFolderId) throws AccessibilityException {
            // Both the source folder and the destination need access, so both checks are queued
            // before the command is built.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(dstFolderId);
            LOG.d("move mails : " +  Arrays.toString(mMailIds) + " dst folder " + dstFolderId);
            // The third submit argument is true here only, so moves are the one operation whose
            // undo listener is created with the justUndo flag set.
            return submit(new UpdateMoveFlagCommand(mDataManager.getApplicationContext(),
                    getMailboxContext(), dstFolderId, 4, mMailIds), MailMessage.class, true);
        }

        @Override
        public UndoableCommand remove() throws AccessibilityException {
            // Removal is a move to folder id -1L, so it gets the same access checks and justUndo
            // behaviour as move.
            return move(-1L);
        }

        @Override
        public UndoableCommand spam() throws AccessibilityException {
            // Spam moves mail from the current folder into the spam folder, and both are checked.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(MailBoxFolder.FOLDER_ID_SPAM);
            return submit(new UpdateMoveFlagCommand(mDataManager.getApplicationContext(),
                            getMailboxContext(), MailBoxFolder.FOLDER_ID_SPAM, 2, mMailIds),
                    MailMessage.class);
        }

        @Override
        public UndoableCommand unspam() throws AccessibilityException {
            LOG.d("unspam start");
            // Unspam moves mail back to the inbox, so the current folder and the inbox are
            // checked.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(MailBoxFolder.FOLDER_ID_INBOX);
            LOG.d("unspam submit");
            return submit(new UpdateMoveFlagCommand(mDataManager.getApplicationContext(),
                            getMailboxContext(), MailBoxFolder.FOLDER_ID_INBOX, 2, mMailIds),
                    MailMessage.class);
        }

        @Override
        public MailEditor unsubscribe() throws AccessibilityException {
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId());

            Application context = mDataManager.getApplicationContext();
            SetMessagesFlagCommand command = new SetMessagesFlagCommand(context,
                    SetMessagesFlagCommand.FlagParams.setFlag(getMailboxContext(), 8, mMailIds));
            submit(new SetMessagesFlagCompositeCommand(context, getMailboxContext(),  command), MailMessage.class);
            // Returns the editor itself instead of the undoable command, so callers can chain
            // further operations.
            return this;
        }

        @Override
        <V> UndoableCommand submit(Command<?, ?> command, Class<V> evictClass) throws
                AccessibilityException {
            // Routes every two-argument submit through the three-argument form with justUndo
            // false.
            return submit(command, evictClass, false);
        }

        <V> UndoableCommand submit(Command<?, ?> command, Class<V> evictClass, boolean justUndo) throws
                AccessibilityException {
            // Runs the checks queued by the calling operation first; if one fails,
            // AccessibilityException propagates and nothing is submitted.
            getAccessChecker().executeChecks();
            UndoableCommand undoable = super.submit(command, evictClass);
            // The listener is keyed to the login of the current profile and receives the justUndo
            // flag chosen by the caller.
            undoable.registerObserver(new JustUndoPreparedListener(mDataManager, getMailboxContext().getProfile().getLogin(), justUndo));
            return undoable;
        }
    }
}
