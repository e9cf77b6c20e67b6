package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;

/**
 * Stands for a request a transport does not make (e.g. threads over IMAP): it sends nothing and
 * reports NOT_EXECUTED.
 */
public class EmptyCommand extends Command<Void, CommandStatus<?>> {

    public EmptyCommand() {
        super(null);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        return new CommandStatus.NOT_EXECUTED<Object>();
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("NETWORK");
    }
}
