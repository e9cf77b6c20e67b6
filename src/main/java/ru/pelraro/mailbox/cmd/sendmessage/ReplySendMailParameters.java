package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sending a reply (also reply-all and smart reply); the message it answers is the sending-mode
 * message id.
 */
public class ReplySendMailParameters extends SendMailParametersImpl {

    public ReplySendMailParameters(MailboxContext context) {
        super(context);
    }
}
