/*
 * Fans each mailbox edit out to a list of child editors and merges their undo handles into one
 * UndoableCommandGroup. Each child gets this object as its request submitter, so the children's
 * server commands come back through submitRequest. submitRequest starts one shared undo-delay
 * command and attaches a completion listener to each command. When the count of finished commands
 * reaches the number of editors, the delay is cancelled if none succeeded; otherwise the undo
 * listener is told undo is ready. The command-complete listener is then called. Configuration
 * calls reach only the children added before them.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.DelayCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.UndoableCommandGroup;
import ru.pelraro.mailbox.cmd.UndoableImpl;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorCommandSubmitter;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompositeEditor")
public class CompositeEditor extends BaseEditor<CompositeEditor> implements EditorCommandSubmitter {

    private final static Log LOG = Log.getLog(CompositeEditor.class);

    /**
     * Child editors in the order added; its size is the number of completions
     * onInnerCommandCompleted waits for.
     */
    private final List<Editor<?>> mEditors = new ArrayList<>();

    /**
     * Created once in the constructor and never replaced, so every operation on this instance
     * appends its child undoables to the same group.
     */
    @NonNull
    private UndoableCommandGroup mUndoableGroup;
    /**
     * Becomes true once any child command reports OK and is never reset.
     */
    private boolean mShouldContinueUndo;
    /**
     * Counts finished child commands; it is never reset.
     */
    private int mCompletedCommandsCount;

    /**
     * Null until the first request; after that it holds either a running DelayCommand or a no-op,
     * reused by every later call.
     */
    @Nullable
    private CancellableCommand mDelaySyncCancelable;

    public CompositeEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
        mUndoableGroup = new UndoableCommandGroup(getContext());
        // The listener cancels the shared delay when the group's undo is cancelled.
        mUndoableGroup.addListener(new UndoGroupListener());
    }

    public void addEditor(@NonNull Editor<? extends Editor<?>> editor) {
        // The returned editor, not the argument, is stored, after this composite is set as its
        // request submitter.
        mEditors.add(editor.withRequestSubmitter(this));
    }

    @Override
    public UndoableCommand mark(MarkOperation operation) throws AccessibilityException {
        // Each child's undoable is added in editor order, and the group rather than a single
        // child's result goes back to the caller.
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.mark(operation));
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableCommand move(long folderId) throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.move(folderId));
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableCommand remove() throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.remove());
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableCommand spam() throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.spam());
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableCommand unspam() throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.unspam());
        }
        return mUndoableGroup;
    }

    @Override
    public CompositeEditor unsubscribe() throws AccessibilityException {
        // Unsubscribe yields no undoable, so children are called for effect only and nothing is
        // added to the group.
        for (Editor<?> editor : mEditors) {
            editor.unsubscribe();
        }
        return this;
    }

    @Override
    public CompositeEditor withAccessCallBack(AccessCallBackHolder accessCallBackHolder) {
        // Applied to this editor first, then to the children present at this moment.
        super.withAccessCallBack(accessCallBackHolder);
        for (Editor<?> editor : mEditors) {
            editor.withAccessCallBack(accessCallBackHolder);
        }
        return this;
    }

    @Override
    public CompositeEditor withUndoListener(UndoPreparedListener undoListener) {
        if (undoListener != null) {
            // The whole group is registered with the undo controller only when a listener is
            // given; a null listener skips this but is still passed to the base class.
            getDataManager().getUndoController().setCommand(mUndoableGroup);
        }
        return super.withUndoListener(undoListener);
    }

    @Override
    public CompositeEditor withoutPinAccessCheck() {
        super.withoutPinAccessCheck();
        for (Editor<?> editor : mEditors) {
            editor.withoutPinAccessCheck();
        }
        return this;
    }

    @Override
    public CompositeEditor withoutAccessCheck(long mailId) {
        super.withoutAccessCheck(mailId);
        for (Editor<?> editor : mEditors) {
            editor.withoutAccessCheck(mailId);
        }
        return this;
    }

    @Override
    public CompositeEditor withCustomProfile(MailboxProfile customProfile) {
        super.withCustomProfile(customProfile);
        for (Editor<?> editor : mEditors) {
            editor.withCustomProfile(customProfile);
        }
        return this;
    }

    @Override
    public <T> UndoableCommand submitRequest(Command<?, ?> command, Class<T> undoParamsClass) {
        // The undoable is returned at once, still empty; its undo data is filled in later by the
        // completion listener.
        UndoableImpl<T> undoable = new UndoableImpl<>(getContext(), undoParamsClass);
        // Starts the delay before the first request is submitted, so it runs alongside the child
        // commands; later requests reuse it.
        lazySyncDelay();
        getDataManager().submitRequest(command, createRequestCompleteListener(undoable));
        return undoable;
    }

    private CancellableCommand lazySyncDelay() {
        if (mDelaySyncCancelable == null) {
            if (shouldPerformUndoWaiting()) {
                // Delay length comes from the undo setting, and the command runs through the
                // request arbiter at HIGH priority.
                mDelaySyncCancelable = new DelayCommand(BaseSettingsActivity.getUndoDelay(getContext()))
                        .execute(RequestArbiter.from(getContext()), Priority.HIGH);
            } else {
                // A no-op cancellable is stored when no undo wait is needed, so later cancel calls
                // need no null check.
                mDelaySyncCancelable = new EmptyCancelable();
            }
        }
        return mDelaySyncCancelable;
    }

    private void onInnerCommandCompleted(CompletionStatus status) {
        // OR-ing keeps the flag true after the first success; with three editors reporting FAILED,
        // OK, FAILED it becomes true on the second call and stays true.
        mShouldContinueUndo |= status == CompletionStatus.OK;
        mCompletedCommandsCount++;
        // Fires only when the count equals the editor count; in that example the third completion
        // makes 3 == 3, and since one command succeeded, undo is announced instead of cancelling
        // the delay.
        if (mCompletedCommandsCount == mEditors.size()) {
            if (!mShouldContinueUndo) {
                // With every child failed there is nothing to undo, so the pending delay is
                // cancelled.
                lazySyncDelay().cancel();
            } else {
                notifyUndoGroupPrepared();
            }
            // Called on both paths, with a null command because no single command stands for the
            // group.
            notifyAllCommandsCompleted();
        }
    }

    private void notifyUndoGroupPrepared() {
        UndoPreparedListener undoListener = getUndoListener();
        if (undoListener != null) {
            undoListener.onUndoPrepared();
        }
    }

    private void notifyAllCommandsCompleted() {
        CommandCompleteListener cmdCompleteListener = getCmdCompleteListener();
        if (cmdCompleteListener != null) {
            cmdCompleteListener.onCommandComplete(null);
        }
    }

    /**
     * Built per request so each listener fills its own undoable; it uses the current access
     * callbacks and the mailbox context's profile.
     */
    private UndoPrepareCommandCompletedListener createRequestCompleteListener(UndoableImpl<?> undoable) {
        return new UndoPrepareCommandCompletedListener(getAccessCallBackHolder(), getMailboxContext().getProfile(),
                getDataManager(), undoable);
    }

    private enum CompletionStatus {
        OK, FAILED
    }

    private class UndoGroupListener implements UndoPreparedListener {

        private static final long serialVersionUID = 4334801952315451904L;

        @Override
        public void onUndoPrepared() {
            LOG.d("onUndoPrepared");
        }

        @Override
        public void onUndoCancelled() {
            LOG.d("onUndoCancelled");
            // Cancelling undo ends the wait, so the delay is cancelled and this listener detaches
            // from the group.
            lazySyncDelay().cancel();
            mUndoableGroup.removeListener(this);
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            LOG.d("onUndoRun");
        }
    }

    private static class EmptyCancelable implements CancellableCommand {

        @Override
        public void cancel() {
        }
    }

    private class UndoPrepareCommandCompletedListener extends DefaultDataManagerImpl.OnAuthCommandCompletedWithListener {

        private final UndoableImpl<?> mUndoable;

        public UndoPrepareCommandCompletedListener(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile,
                                                   CommonDataManager manager, UndoableImpl<?> undoable) {
            super(accessCallBackHolder, profile, manager, null);
            mUndoable = undoable;
        }

        @Override
        public void onCommandComplete(Command command) {
            // Only an OK status carries UndoParams.
            final CommandStatus result = (CommandStatus) command.getResult();
            if (result instanceof CommandStatus.OK) {
                @SuppressWarnings("unchecked")
                UndoParams undoParams = ((CommandStatus.OK<UndoParams>) result).getData();
                // Undo data is stored before the completion is counted, so it is in place if this
                // completion is the one that triggers the undo announcement.
                mUndoable.setUndoHolder(undoParams);
                onInnerCommandCompleted(CompletionStatus.OK);
            } else {
                onInnerCommandCompleted(CompletionStatus.FAILED);
            }
            // Base handling runs after the count update, for both outcomes.
            super.onCommandComplete(command);
        }
    }
}
