/*
 * Moves the given mails to the account's spam folder by reusing the inherited move logic. The
 * superclass is built with a null target folder, and a database lookup of the spam folder is
 * queued ahead of the move. When the lookup finishes, onExecuteCommand either sets the found
 * folder as the target or ends the whole command with a folder-not-exist status.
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

class ImapFolderLookupCommand extends ImapMoveMessagesCommand {

    public ImapFolderLookupCommand(Context context, MailboxContext mailboxContext, String[] mailIds) {
        super(context, mailboxContext, null, mailIds);
        AccountIdParams lookupParam = new AccountIdParams<Long>(MailBoxFolder.FOLDER_ID_SPAM, mailboxContext.getProfile().getLogin());
        // Queued at the front so that the lookup runs before commands already queued by the
        // superclass constructor.
        addCommandAtFront(new LoadFolderDirect(context, lookupParam));

    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        // The superclass handles every result first; only the spam-folder lookup result is
        // inspected afterwards.
        final T r = super.onExecuteCommand(cmd, context);
        if (cmd instanceof LoadFolderDirect) {
            final AsyncDbHandler.CommonResponse<MailBoxFolder, Long> result = (AsyncDbHandler.CommonResponse<MailBoxFolder, Long>) r;
            if (result != null && !result.isFailed() && result.getObj() != null) {
                setFolder(result.getObj());
            } else {
                // The error carries the id that was looked up, here always the spam folder id
                // given in the constructor.
                final long folderId = ((LoadFolderDirect) cmd).getParams().getId();
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
            }
        }

        return r;
    }
}
