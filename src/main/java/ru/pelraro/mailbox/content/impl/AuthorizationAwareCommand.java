package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * A command whose result tells whether the server accepted the account's authorization (or the
 * folder's password), so the data manager can react to a refused one.
 */
public interface AuthorizationAwareCommand {

    CommandStatus<?> getAuthorizationStatus();
}
