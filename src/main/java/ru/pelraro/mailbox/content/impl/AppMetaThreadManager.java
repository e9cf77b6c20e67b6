/*
 * Serves meta-threads for the active account and edits them through commands. Reads use the
 * in-memory meta-thread cache and go to the database only when that cache is empty. Locating
 * meta-threads among mail items runs a position command, and a new request cancels the one before
 * it. Edits go through a nested editor bound to a fixed list of meta-threads. It queues folder
 * access checks, runs them before submitting, and attaches an undo listener keyed to the mailbox
 * login.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ImmediateFuture;
import ru.pelraro.mailbox.cmd.JustUndoPreparedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.MetaThreadPositionCommand;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.database.ListResultFuture;
import ru.pelraro.mailbox.cmd.database.metathreads.LoadMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.metathreads.MetaThreadsParams;
import ru.pelraro.mailbox.cmd.metathreads.MarkMetaThreadReadCommand;
import ru.pelraro.mailbox.cmd.metathreads.ClearMetaThreadsCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadManager;

public class AppMetaThreadManager implements MetaThreadManager {

    /**
     * Supplies the cache, active login, current folder id and application context used by every
     * operation here.
     */
    private final DefaultDataManagerImpl mDataManager;

    /**
     * Future of the most recent location request, kept so the next call can cancel it; null until
     * the first call.
     */
    @Nullable
    private CommandFuture<Object> mLocationFuture;

    public AppMetaThreadManager(@NonNull DefaultDataManagerImpl dataManager) {
        mDataManager = dataManager;
    }

    @Override
    @NonNull
    public CommandFuture<List<MetaThread>> getMetaThreads() {
        List<MetaThread> metaThreads = mDataManager.getCache().getMetaThreadsCache().getAll();
        String activeLogin = mDataManager.getActiveLogin();
        final Application appContext = mDataManager.getApplicationContext();
        // An empty cache leads to a database load for the active login, wrapped as a list future.
        // Otherwise the cached items are copied into a new ArrayList and returned as an already
        // completed future. An account with no meta-threads therefore queries the database on
        // every call.
        return metaThreads.isEmpty()
                ? new ListResultFuture<>(
                        new LoadMetaThreadsDbCmd(appContext, new LoadMetaThreadsDbCmd.Params(activeLogin))
                                .execute(RequestArbiter.from(appContext)))
                : new ImmediateFuture<>(new ArrayList<>(metaThreads));
    }

    @Override
    @NonNull
    public List<MetaThread> getMetaThreadsFromCache() {
        // Unlike getMetaThreads there is no database fallback here, so the result can be empty
        // before anything has been loaded.
        return mDataManager.getCache().getMetaThreadsCache().getAll();
    }

    @Override
    @NonNull
    public CommandFuture<Object> locateMetaThreads(@NonNull List<MailItem<?>> componentItems) {

        // Cancels the earlier request so that only the newest set of items is being positioned.
        if (mLocationFuture != null) {
            mLocationFuture.cancel();
        }

        // The position command takes the folder id current at call time, so a folder switch needs
        // a new call.
        mLocationFuture = new MetaThreadPositionCommand(mDataManager.getApplicationContext(),
                mDataManager.getActiveLogin(),
                mDataManager.getCurrentFolderId(),
                componentItems).execute(RequestArbiter.from(mDataManager.getApplicationContext()));
        return mLocationFuture;
    }

    @Override
    @NonNull
    public Editor<? extends Editor<?>> edit(@NonNull MetaThread metaThread) {
        // A one-element immutable list lets the single and list forms share one editor.
        return new MetaThreadEditor(Collections.singletonList(metaThread));
    }

    @Override
    @NonNull
    public Editor<? extends Editor<?>> edit(@NonNull List<MetaThread> metaThreads) {
        return new MetaThreadEditor(metaThreads);
    }

    /**
     * Editor over a fixed list of meta-threads; only mark read and remove (and move to trash,
     * which maps to remove) are supported, every other edit throws UnsupportedOperationException.
     */
    private class MetaThreadEditor extends BaseEditor<MetaThreadEditor> {
        private final List<MetaThread> mMetaThreads;

        public MetaThreadEditor(@NonNull List<MetaThread> metaThreads) {
            super(mDataManager.getApplicationContext(), mDataManager);
            mMetaThreads = metaThreads;
        }

        @Override
        public UndoableCommand mark(MarkOperation operation) throws AccessibilityException {
            // Read is the only mark a meta-thread takes; unread, flag and unflag throw.
            if (operation != MarkOperation.UNREAD_UNSET) {
                throw new UnsupportedOperationException();
            }
            // Goes through the two-argument submit, so the undo listener is told this is not a
            // removal.
            return submit(new MarkMetaThreadReadCommand(
                    mDataManager.getApplicationContext(),
                    getMailboxContext(),
                    MetaThreadsParams.from(mMetaThreads)), MetaThread.class);
        }

        @Override
        public UndoableCommand move(long dstId) throws AccessibilityException {
            // Moving to trash is handled as removal; every other destination throws.
            if (MailBoxFolder.isTrash(dstId)) {
                return remove();
            }

            throw new UnsupportedOperationException();
        }

        @Override
        public UndoableCommand remove() throws AccessibilityException {
            // Both the current folder and trash must be accessible. The checks are only queued
            // here and are executed inside submit before the command is handed on.
            getAccessChecker().addPendingFolderAccessCheck(mDataManager.getCurrentFolderId())
                    .addPendingFolderAccessCheck(MailBoxFolder.FOLDER_ID_TRASH);

            // The true flag marks this as a removal for the undo listener.
            return submit(new ClearMetaThreadsCommand(
                            mDataManager.getApplicationContext(),
                            getMailboxContext(),
                            MetaThreadsParams.from(mMetaThreads)),
                    MetaThread.class, true);
        }

        @Override
        public UndoableCommand spam() throws AccessibilityException {
            throw new UnsupportedOperationException();
        }

        @Override
        public UndoableCommand unspam() throws AccessibilityException {
            throw new UnsupportedOperationException();
        }

        @Override
        public MetaThreadEditor unsubscribe() throws AccessibilityException {
            throw new UnsupportedOperationException();
        }

        @Override
        <V> UndoableCommand submit(Command<?, ?> command, Class<V> type) throws AccessibilityException {
            // Every non-remove edit submits with the removal flag off.
            return submit(command, type, false);
        }

        <V> UndoableCommand submit(Command<?, ?> command, Class<V> type, boolean removeCmd) throws AccessibilityException {
            // Runs any queued access checks before the base submit. If a check throws, no command
            // is submitted and no listener is registered.
            getAccessChecker().executeChecks();
            UndoableCommand undoableCommand = super.submit(command, type);
            // The listener is attached after the base submit, using the login of this editor's
            // mailbox profile and the removal flag.
            undoableCommand.registerObserver(new JustUndoPreparedListener(mDataManager, getMailboxContext().getProfile().getLogin(), removeCmd));
            return undoableCommand;
        }
    }
}
