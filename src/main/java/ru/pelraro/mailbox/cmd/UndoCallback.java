package ru.pelraro.mailbox.cmd;

import ru.pelraro.sound.Sound;

/**
 * Receives undo offers and a signal when the undo window ends.
 */
public interface UndoCallback {

    void onUndo(UndoableCommand command, String message, Sound sound);

    void onUndoFinished();
}
