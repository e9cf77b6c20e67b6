/*
 * Appends a message to an IMAP folder only when the folder does not already hold it. When the
 * store is ready it queues an ImapCheckMessageInFolder ahead of the append command the parent
 * adds. A true check result removes every remaining command and finishes with OK; a non-OK check
 * result ends the group with that status. A folder missing from the database also counts as
 * success here.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapAppendIfAbsentGroup extends ImapAppendMessageGroup {

    public ImapAppendIfAbsentGroup(Context context, MailboxContext mailbox, long folderId, MimeMessage message, Flags.Flag[] flags) {
        super(context, mailbox, folderId, message, flags);
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        // Added before calling the parent, so the check sits in the queue ahead of the append
        // command that the parent's onStoreReady adds.
        final ImapCheckMessageInFolder.CheckParams checkParams = new ImapCheckMessageInFolder.CheckParams(getMessage(), getFolderName());
        addCommand(new ImapCheckMessageInFolder(store, checkParams));
        super.onStoreReady(store);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        T executed = super.onExecuteCommand(command, delegate);
        if (command instanceof ImapCheckMessageInFolder) {
            // The cast relies on ImapCheckMessageInFolder producing a CommandStatus carrying a
            // Boolean.
            final CommandStatus<Boolean> status = (CommandStatus<Boolean>) executed;
            if (status instanceof CommandStatus.OK) {
                boolean exists = status.getData();
                if (exists) {
                    removeAllCommands();
                    setResult(new CommandStatus.OK<>());
                }
            } else {
                finishWithStatus(status);
            }
        }
        return executed;
    }

    /**
     * Replaces the parent's ERROR_FOLDER_NOT_EXIST outcome: with no folder there is nothing to
     * append to, so the group stops with OK.
     */
    @Override
    protected void failFolderNotExist(long folderId) {
        removeAllCommands();
        setResult(new CommandStatus.OK<>());
    }
}
