/*
 * Editor dialog base that adds an undo string provider and an undo-prepared listener to the editor
 * arguments and reads them back by key. It implements UndoCallback with showUndo and hideUndo
 * bodies that do nothing, so any undo display is left to subclasses that override them.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoCallback;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.sound.Sound;

public abstract class UndoableEditorDialog extends EditorDialogFragment implements UndoCallback {

    /**
     * Private, so outside callers build arguments only through createArgumentsWithListener, which
     * always adds both undo entries.
     */
    private static Bundle createArguments(EditorFactory editorFactory, UndoStringProvider stringProvider) {
        Bundle arguments = createEditorArguments(editorFactory);
        arguments.putSerializable("undo_messages_provider", stringProvider);
        return arguments;
    }

    public static Bundle createArgumentsWithListener(EditorFactory editorFactory, UndoStringProvider stringProvider, UndoPreparedListener listener) {
        Bundle arguments = createArguments(editorFactory, stringProvider);
        arguments.putSerializable("extra_undo_prepared_listener", listener);
        return arguments;
    }

    protected UndoStringProvider getUndoStringProvider() {
        // Bundle.getSerializable returns null when the key is missing, so arguments built without
        // these entries yield null here and in getUndoPreparedListener.
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    protected UndoPreparedListener getUndoPreparedListener() {
        return (UndoPreparedListener) getArguments().getSerializable("extra_undo_prepared_listener");
    }

    @Override
    public void showUndo(UndoableCommand command, String undoMessage, Sound undoSound) {
    }

    @Override
    public void hideUndo() {
    }
}
