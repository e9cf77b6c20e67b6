/*
 * Builds the reply's chain of steps in its constructor, with its end depending on whether the
 * account keeps a copy of sent mail.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a reply over SMTP like a new message, then marks the answered message on the server.
 */
class ImapReplyCommand extends ImapSendMailCommand {

    ImapReplyCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
        // The upload, sync and message factories are chained in this order after the login
        // callback, and each branch below adds to the end of this chain.
        CallbackRegistrar sent = registerLoginCallback(createUploadFactory())
                .chainCallback(createSyncFactory())
                .chainCallback(createMessageFactory());
        // When sent mail is saved, the copy in Sent gets the SEEN flag and the values step
        // follows; otherwise the chain ends with the send step.
        if (shouldSaveSentMessage(context, mailboxContext)) {
            sent.chainCallback(createFlagsFactory(MailBoxFolder.FOLDER_ID_SENT, Flags.Flag.SEEN)).chainCallback(createValuesFactory());
        } else {
            sent.chainCallback(createSendFactory());
        }
    }
}
