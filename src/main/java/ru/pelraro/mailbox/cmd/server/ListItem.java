package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ArbitrableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;

/**
 * One page of a mail list: the read of what the device already has and the sync of that page with
 * the server, run side by side as one command (cancelling it cancels both). Its authorization
 * status is the server command's.
 */
public class ListItem extends ArbitrableCommand implements AuthorizationAwareCommand {

    private final Command<?, ?> mServerCommand;

    public ListItem(Command<?, ?> localCommand, Command<?, ?> serverCommand) {
        super(localCommand, serverCommand);
        mServerCommand = serverCommand;
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        return mServerCommand instanceof AuthorizationAwareCommand
                ? ((AuthorizationAwareCommand) mServerCommand).getAuthorizationStatus() : new CommandStatus.OK<>();
    }
}
