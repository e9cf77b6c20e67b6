package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Empty compose params of an account, to be filled in.
 */
public class TornadoSendParamsImpl extends TornadoSendEditableParams {

    public TornadoSendParamsImpl(MailboxContext mailboxContext) {
        super(mailboxContext);
    }
}
