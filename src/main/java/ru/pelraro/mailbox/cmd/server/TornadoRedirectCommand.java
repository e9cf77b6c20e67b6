package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Redirects a stored message to new recipients through the new API (the message goes as it is,
 * so nothing is uploaded).
 */
public class TornadoRedirectCommand extends BaseMailboxCommand {

    public TornadoRedirectCommand(Context context, MailboxContext mailboxContext, TornadoSendParams params) {
        super(context, mailboxContext);
        addCommand(new TornadoSendRequest(context, params));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        setResult(result);
        return result;
    }
}
