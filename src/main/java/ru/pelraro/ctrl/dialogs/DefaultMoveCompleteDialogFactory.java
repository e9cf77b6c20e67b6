/*
 * Implements the move-complete factory by passing all four arguments unchanged to
 * MoveDialog.newInstance; it has no fields, so serializing it carries no state.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Moves with the plain progress dialog, {@link MoveDialog}.
 */
public class DefaultMoveCompleteDialogFactory implements MoveCompleteDialogAbstractFactory {

    private static final long serialVersionUID = 2561209034878101265L;

    @Override
    public MessageDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                                  UndoStringProvider undoStringProvider, UndoPreparedListener undoListener) {
        return MoveDialog.newInstance(folderId, editorFactory, undoStringProvider, undoListener);
    }
}
