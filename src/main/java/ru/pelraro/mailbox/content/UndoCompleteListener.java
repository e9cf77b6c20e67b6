/*
 * Completion listener for an undoable command: when the command's status is OK it stores the
 * status data as the undo parameters on the undoable command, otherwise it cancels the optional
 * cancellable command. It then hands the command on to the base listener's own completion
 * handling.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.UndoableImpl;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

public class UndoCompleteListener extends DefaultDataManagerImpl.OnAuthCommandCompletedWithListener {
    private final UndoableCommand mUndoable;
    private final CancellableCommand mCancelable;

    public UndoCompleteListener(AccessCallBackHolder holder, MailboxProfile profile,
                                CommonDataManager manager, CommandCompleteListener source,
                                UndoableCommand undoable, @Nullable CancellableCommand cancelable) {
        super(holder, profile, manager, source);
        mUndoable = undoable;
        mCancelable = cancelable;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCommandComplete(Command command) {
        CommandStatus status = (CommandStatus) command.getResult();
        // A null or non-OK result fails this test and goes to the cancel branch.
        if (status instanceof CommandStatus.OK) {
            // An OK status is expected to carry UndoParams; other data makes this cast throw, and
            // null data is passed on to setUndoHolder as null.
            UndoParams undoParams = (UndoParams) status.getData();
            ((UndoableImpl) mUndoable).setUndoHolder(undoParams);
        } else if (mCancelable != null) {
            mCancelable.cancel();
        }
        // Runs after the undo data is stored, so the base handling sees the undoable command
        // already holding its undo parameters.
        super.onCommandComplete(command);
    }
}
