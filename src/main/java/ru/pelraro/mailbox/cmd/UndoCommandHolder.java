/*
 * Keeps at most one pending undoable; setting another, or null, first flushes the current one.
 */
package ru.pelraro.mailbox.cmd;

public class UndoCommandHolder {

    private UndoableCommand command;

    public void setCommand(UndoableCommand command) {
        if (this.command != null) {
            this.command.flush();
            this.command = null;
        }
        this.command = command;
    }

}
