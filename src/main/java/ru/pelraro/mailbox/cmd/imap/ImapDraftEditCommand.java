package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.mail.Flags;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saves a message as a draft: login, attachments, compose, then an append to Drafts; the draft it
 * was opened from is deleted.
 */
class ImapDraftEditCommand extends ImapSendMailCommand {

    ImapDraftEditCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        super(context, mailboxContext, parameters);
        registerLoginCallback(createUploadFactory())
                .chainCallback(createSyncFactory())
                .chainCallback(createFetchFactory(MailBoxFolder.FOLDER_ID_DRAFTS, Flags.Flag.SEEN, Flags.Flag.DRAFT))
                .attachCallback(createDefaultCallback());
    }
}
