package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Redirecting (bouncing) a received message as it is; the redirected message is the
 * sending-mode message id.
 */
public class RedirectParams extends SendMailParametersImpl {

    /**
     * The redirect request names the redirected message by its id.
     */
    @Param(method = HttpMethod.POST, name = "id", alias = "getRedirectMsg")
    private String mRedirectMsg;

    public RedirectParams(MailboxContext context) {
        super(context);
    }

    public String getRedirectMsg() {
        return getSendingModeMessageId();
    }
}
