/*
 * Base parameters that turn on the email-appending option by returning true from needAppendEmail.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

public class ServerCommandEmailParams extends BaseParams {

    public ServerCommandEmailParams(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    @Override
    protected boolean needAppendEmail() {
        return true;
    }
}
