/*
 * Contract for submitting an editor command and getting back an UndoableCommand for it.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.UndoableCommand;

public interface EditorCommandSubmitter {
	<T> UndoableCommand submitRequest(Command<?, ?> cmd, Class<T> dataClass);
}
