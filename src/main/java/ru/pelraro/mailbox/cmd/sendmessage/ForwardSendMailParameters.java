package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sending a forward; the forwarded message is the sending-mode message id.
 */
public class ForwardSendMailParameters extends SendMailParametersImpl {

    public ForwardSendMailParameters(MailboxContext context) {
        super(context);
    }
}
