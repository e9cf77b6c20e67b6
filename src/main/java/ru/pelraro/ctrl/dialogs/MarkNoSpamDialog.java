/*
 * Marks the items of the editor factory as not spam. startOperation builds a NoSpamEvent with the
 * undo text and listener and hands it to executeAccessEvent. The event's access runs
 * getUndoableAction to start the unspam edit, and the base event's onComplete then offers the undo
 * and closes the dialog.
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

/**
 * Progress dialog that marks the edited items as not spam (they go back to the inbox), with the
 * undo offered.
 */
public class MarkNoSpamDialog extends UndoableEditorDialog {

    public static MarkNoSpamDialog newInstance(EditorFactory editorFactory, UndoStringProvider undoStringProvider,
                                               UndoPreparedListener undoListener) {
        MarkNoSpamDialog dialog = new MarkNoSpamDialog();
        Bundle args = createArgumentsWithListener(editorFactory, undoStringProvider, undoListener);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startOperation() {
        // The undo text is looked up here, while the dialog has an activity, and is stored in the
        // event.
        executeAccessEvent(new NoSpamEvent(this, getUndoStringProvider().getUnspamMessage(getActivity()),
                getUndoPreparedListener()));
    }

    private static class NoSpamEvent extends UndoableDialogAccessEvent<MarkNoSpamDialog> {

        private static final long serialVersionUID = 3301882274046331285L;

        NoSpamEvent(MarkNoSpamDialog dialog, String undoMessage, UndoPreparedListener undoListener) {
            // No undo sound is passed, so showUndo gets null.
            super(dialog, undoMessage, null, undoListener);
        }

        @Override
        UndoableCommand getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException {
            MarkNoSpamDialog dialog = getFragmentOrThrow();
            // The event is the edit's complete listener, and the undo listeners are wrapped in one
            // composite; access keeps the returned unspam command for onComplete.
            return ((Editor) dialog.getEditorFactory().edit(getDataManagerOrThrow()).withAccessCallBack(holder))
                    .withCompleteListener(this).withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
                    .unspam();
        }
    }
}
