package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a new message over SMTP: login, attachments, compose, send, then (when the account keeps
 * sent mail) a read copy in Sent. A message sent from a draft replaces the draft.
 */
class ImapNewMessageCommand extends ImapSendMailCommand {

    ImapNewMessageCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
        CallbackRegistrar sent = registerLoginCallback(createUploadFactory())
                .chainCallback(createSyncFactory())
                .chainCallback(createMessageFactory());
        if (shouldSaveSentMessage(context, mailboxContext)) {
            sent.chainCallback(createFlagsFactory(MailBoxFolder.FOLDER_ID_SENT, Flags.Flag.SEEN)).attachCallback(createDefaultCallback());
        } else {
            sent.attachCallback(createSendCallback());
        }
    }
}
