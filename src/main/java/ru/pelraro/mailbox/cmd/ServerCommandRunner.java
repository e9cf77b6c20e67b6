/*
 * Wraps one command in a BaseCommand so it runs with the given contexts, passing false and the
 * wrapped command's class to the base constructor and adding the command as the only child.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

public class ServerCommandRunner extends BaseCommand<Command<?, ?>, Object> {

    public ServerCommandRunner(Context context, MailboxContext mailboxContext, Command<?, ?> command) {
        super(context, mailboxContext, false, command.getClass());
        addCommand(command);
    }
}
