package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ArbitrableCommand;
import ru.pelraro.mailbox.cmd.Command;

/**
 * One page of a mail list: the read of what the device already has and the sync of that page with
 * the server, run side by side as one command (cancelling it cancels both).
 */
public class ListItem extends ArbitrableCommand {

    public ListItem(Command<?, ?> localCommand, Command<?, ?> serverCommand) {
        super(localCommand, serverCommand);
    }
}
