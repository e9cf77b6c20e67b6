/*
 * Message-list variant of the smart-status command: the parent class runs the request and the
 * parsing, and this class only picks the messages out of the parse result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.parser.MailboxResponseParser;
import ru.pelraro.mailbox.content.MailMessage;

public class MailMessagesCommand extends SmartStatusCommand<MailMessage> {

    public MailMessagesCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Collection<MailMessage> buildItems(MailboxResponseParser.ParseResult result) {
        return result.getMessages();
    }
}
