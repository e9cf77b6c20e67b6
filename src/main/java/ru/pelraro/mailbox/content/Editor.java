/*
 * Fluent interface for editing mail items. The with* methods configure the editor and return the
 * self type T so that calls chain, while the action methods return an UndoableCommand and may
 * throw AccessibilityException.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * T is bound to an Editor subtype so chained configuration calls keep the concrete editor type.
 */
public interface Editor<T extends Editor<?>> extends ActionBuilder<T> {
	T unsubscribe() throws AccessibilityException;

	UndoableCommand unspam() throws AccessibilityException;

	UndoableCommand spam() throws AccessibilityException;

	T withCompleteListener(CommandCompleteListener listener);

	T withNoUndoWaiting();

	T withRequestSubmitter(EditorCommandSubmitter requestSubmitter);

    T withUndoListener(UndoPreparedListener undoListener);

    UndoableCommand flag() throws AccessibilityException;

	UndoableCommand unflag() throws AccessibilityException;

	UndoableCommand read() throws AccessibilityException;

	UndoableCommand unread() throws AccessibilityException;

	UndoableCommand move(long id) throws AccessibilityException;

	UndoableCommand remove() throws AccessibilityException;

	UndoableCommand mark(MarkOperation markOperation) throws AccessibilityException;
}
