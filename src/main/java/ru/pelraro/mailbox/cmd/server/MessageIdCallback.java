/*
 * Listener told when a message id is added or removed.
 */
package ru.pelraro.mailbox.cmd.server;

public interface MessageIdCallback {

	void onMessageIdAdded(long ids);

	void onMessageIdRemoved(long ids);

}
