package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs one command for an account as a group, so that subclasses can follow it with more
 * commands; the group's result is the wrapped command's.
 */
public class CommandWrapper<C extends Command<?, ?>> extends BaseMailboxCommand {

    private final C mCommand;

    public CommandWrapper(Context context, MailboxContext mailboxContext, C command) {
        super(context, mailboxContext);
        mCommand = command;
        addCommand(command);
    }

    public C getCommand() {
        return mCommand;
    }

    public C getWrappedCommand() {
        return mCommand;
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (command == mCommand) {
            setResult(result);
        }
        return result;
    }
}
