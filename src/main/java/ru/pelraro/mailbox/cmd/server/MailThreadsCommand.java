/*
 * Thread-list variant of the smart-status command: the parent class runs the request and the
 * parsing, and this class only picks the threads out of the parse result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.parser.MailboxResponseParser;
import ru.pelraro.mailbox.content.MailThread;

public class MailThreadsCommand extends SmartStatusCommand<MailThread> {

    public MailThreadsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Collection<MailThread> buildItems(MailboxResponseParser.ParseResult result) {
        return result.getThreads();
    }
}
