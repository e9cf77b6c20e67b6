package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.ObservableFuture;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * Fluent editor over a set of entities: the with* methods return the editor itself for chaining,
 * while the action methods start the operation and return a future to observe.
 */
public interface Editor<T extends Editor<?>> extends ActionBuilder<T> {
	T unsubscribe() throws AccessibilityException;

	ObservableFuture unspam() throws AccessibilityException;

	ObservableFuture spam() throws AccessibilityException;

	T withCompleteListener(CommandCompleteListener listener);

	/**
	 * Configures the editor not to wait for an undo before running the action.
	 */
	T withNoUndoWaiting();

	T withRequestSubmitter(EditorCommandSubmitter requestSubmitter);

    T withUndoListener(UndoPreparedListener undoListener);

    ObservableFuture flag() throws AccessibilityException;

	ObservableFuture unflag() throws AccessibilityException;

	ObservableFuture read() throws AccessibilityException;

	ObservableFuture unread() throws AccessibilityException;

	/**
	 * The argument is the id of the target folder.
	 */
	ObservableFuture move(long id) throws AccessibilityException;

	ObservableFuture remove() throws AccessibilityException;

	ObservableFuture mark(MarkOperation markOperation) throws AccessibilityException;
}
