package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a reply that was saved as a draft first; the draft's id goes as the message id, so the
 * draft is replaced by the sent reply, and the message replied to is marked replied.
 */
public class ReplyDraftSendCommand extends ReplySendMessageCmd {

    public ReplyDraftSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }
}
