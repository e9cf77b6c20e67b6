/*
 * Removes all messages from an IMAP folder identified by its database id. A LoadFolderDirect
 * queued at the front resolves the folder; a null, failed or empty lookup ends the group with
 * ERROR_FOLDER_NOT_EXIST. Once the store is ready, an ImapClearFolderCommand is queued with the
 * folder's full name, and its result becomes the group result.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapClearFolderGroup extends ImapCommandGroup {

    /**
     * Set only by a successful load; a failed load ends the group through finishWithStatus, which
     * empties the queue so the login steps leading to onStoreReady never run with a null folder.
     */
    private MailBoxFolder folder;

    public ImapClearFolderGroup(Context context, MailboxContext account, long folderId) {
        super(context, account);
        final AccountIdParams params = new AccountIdParams<>(folderId, account.getProfile().getLogin());
        addCommandAtFront(new LoadFolderDirect(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        final T result = super.onExecuteCommand(command, delegate);
        if (command instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result;
            // Null, failed and empty responses are all reported the same way, as a missing folder
            // with the requested id.
            if (result == null || response.isFailed() || response.getObj() == null) {
                long folderId = ((LoadFolderDirect) command).getParams().getId();
                finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
            } else {
                folder = response.getObj();
            }
        } else if (command instanceof ImapClearFolderCommand) {
            setResult(result);
        }
        return result;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // remove all messages from folder
        addCommand(new ImapClearFolderCommand(folder.getFullName(), store));
    }
}
