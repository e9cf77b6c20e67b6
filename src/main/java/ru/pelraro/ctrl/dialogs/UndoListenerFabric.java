package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * Gives the undo listener of an edit: one for a move into a folder (-1 for a removal for good),
 * one for "not spam". Serializable, since dialogs keep it in their arguments.
 */
public interface UndoListenerFabric extends Serializable {

    UndoPreparedListener getForFolder(long folderId);

    UndoPreparedListener getNotSpamListener();
}
