/*
 * Moves items to a folder while a progress dialog is shown, with undo support; the move itself
 * comes from an EditorFactory. newInstance stores the operation, the undo string provider and the
 * undo listener through createArgumentsWithListener, then adds the target folder id.
 * startOperation builds the undo message and sound and runs a MoveAccessEvent. Its
 * getUndoableAction creates an Editor from the factory, attaches the access callback, the event as
 * completion listener and one composite of the undo listeners, and calls move with the folder id.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedCompositeListener;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.sound.Sound;

public class MoveDialog extends MoveToFolderDialog {

	public static MessageDialog newInstance(long folderId,
	                                 EditorFactory operation, UndoStringProvider undoStringProvider,
	                                 UndoPreparedListener undoListener) {
		MessageDialog dialog = new MoveDialog();
		Bundle args = createArgumentsWithListener(operation,
				undoStringProvider, undoListener);
		// Added to the bundle returned by createArgumentsWithListener, after the operation and
		// undo entries.
		args.putLong("folder_id", folderId);
		dialog.setArguments(args);
		return dialog;
	}


	@Override
	protected void startOperation() {
		// The undo message, sound and listener are fixed when the operation starts and travel with
		// the event.
		MoveDialog.MoveAccessEvent moveEvent = new MoveAccessEvent(this,
				getUndoMessage(getUndoStringProvider(), getDataManager(), getFolderId()), getUndoSound(),
				getUndoPreparedListener());
		executeAccessEvent(moveEvent);
	}

    private static class MoveAccessEvent extends UndoableDialogAccessEvent<MoveToFolderDialog> {

        private static final long serialVersionUID = 7710123174357416531L;

        protected MoveAccessEvent(MoveToFolderDialog fragment, String undoMessage, Sound undoSound, UndoPreparedListener undoListener) {
            super(fragment, undoMessage, undoSound, undoListener);
        }

        @Override
        UndoableCommand getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException {
            MoveToFolderDialog fragment = getFragmentOrThrow();
            // All undo listeners held by the event are combined into one
            // UndoPreparedCompositeListener before move runs.
            return ((Editor) fragment.getEditorFactory().edit(getDataManagerOrThrow()).withAccessCallBack(holder))
                    .withCompleteListener(this).withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
                    .move(fragment.getFolderId());
        }
    }
}
