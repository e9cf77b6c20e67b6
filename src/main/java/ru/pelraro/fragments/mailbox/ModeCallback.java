/*
 * Callbacks for the start, action, cancel and end of an edit mode.
 */
package ru.pelraro.fragments.mailbox;

public interface ModeCallback {
    void onEditStarted();

    void onEditFinished();

    void onEditAction();

    void onEditCancel();
}
