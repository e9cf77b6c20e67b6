package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a forward: the same steps as a reply, the forwarded message being marked answered.
 * (The name is the one the IMAP transport uses.)
 */
class ListItem extends ImapReplyCommand {

    ListItem(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }
}
