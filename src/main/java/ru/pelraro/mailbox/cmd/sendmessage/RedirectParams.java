package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Redirecting (bouncing) a received message as it is; the redirected message is the
 * sending-mode message id.
 */
public class RedirectParams extends SendMailParametersImpl {

    public RedirectParams(MailboxContext context) {
        super(context);
    }

    public String getRedirectMsg() {
        return getSendingModeMessageId();
    }
}
