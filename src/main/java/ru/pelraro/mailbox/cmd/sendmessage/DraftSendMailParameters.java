package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sending a message opened from a saved draft; the draft's id goes as the message id, so the draft
 * is replaced by the sent message.
 */
public class DraftSendMailParameters extends SendMailParametersImpl {

    public DraftSendMailParameters(MailboxContext context) {
        super(context);
    }
}
