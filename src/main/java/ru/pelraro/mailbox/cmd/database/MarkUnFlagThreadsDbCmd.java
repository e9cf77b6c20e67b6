package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Marks threads of an account in a folder unflagged (see {@link MarkThreadsDbCmd}); the account
 * is the mailbox context's.
 */
public class MarkUnFlagThreadsDbCmd extends MarkThreadsDbCmd {

    public MarkUnFlagThreadsDbCmd(Context context, MarkThreadsParams params, MailboxContext mailboxContext) {
        super(context, new MarkThreadsParams(params.getOperation(), params.getThreadIds(),
                mailboxContext.getProfile().getLogin(), params.getFolderId()));
    }
}
