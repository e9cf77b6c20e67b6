/*
 * Moves messages back to the inbox. A database load of folder 0 is queued ahead of the move. Its
 * result is inspected as it passes through onExecuteCommand, and it either sets the move's target
 * folder or ends the group with a folder-not-exist error.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * "Not spam": moves the messages to the inbox (folder 0), whose IMAP name is loaded from the
 * database first.
 */
class ImapMarkNoSpamCommand extends ImapMoveMessagesCommand {

    ImapMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] mailIds) {
        // The target folder is null here and is filled in only once the folder load has run.
        super(context, mailboxContext, null, mailIds);
        // The load is placed at the front so the folder is known before any command already queued
        // runs.
        addCommandAtFront(new LoadFolderDirect(context, new AccountIdParams<Long>(0L, mailboxContext.getProfile().getLogin())));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        final T r = super.onExecuteCommand(cmd, context);
        if (cmd instanceof LoadFolderDirect) {
            final AsyncDbHandler.CommonResponse<MailBoxFolder, Long> result = (AsyncDbHandler.CommonResponse<MailBoxFolder, Long>) r;
            // A null response, a failed load and a response without a folder all count as a
            // missing folder. That case is reported with the requested id, 0.
            if (result != null && !result.isFailed() && result.getObj() != null) {
                setFolder(result.getObj());
            } else {
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(((LoadFolderDirect) cmd).getParams().getId()));
            }
        }
        return r;
    }
}
