package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Makes the dialog that carries out a move once its folder is known. Serializable, since dialogs
 * keep it in their arguments.
 */
public interface MoveCompleteDialogAbstractFactory extends Serializable {

    MessageDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                           UndoStringProvider undoStringProvider, UndoPreparedListener undoListener);
}
