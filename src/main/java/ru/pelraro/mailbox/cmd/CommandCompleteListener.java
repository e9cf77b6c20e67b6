/*
 * Callback interface that is handed a command once that command has completed.
 */
package ru.pelraro.mailbox.cmd;

public interface CommandCompleteListener {
    void onCommandComplete(Command command);
}
