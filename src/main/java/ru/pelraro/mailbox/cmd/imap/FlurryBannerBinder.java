package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves a forward as a draft, like a reply draft. (The name is the one the IMAP transport uses.)
 */
class FlurryBannerBinder extends ImapDraftReplyCommand {

    FlurryBannerBinder(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
    }
}
