/*
 * Lets a command show an undo offer, with a message and sound, and hide it.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.sound.Sound;

public interface UndoCallback {

    void showUndo(UndoableCommand command, String message, Sound sound);

    void hideUndo();
}
