/*
 * Looks up the ids of messages in one folder that are dirty for a move and, if there are any,
 * queues a move-flag update for them. The constructor queues the lookup. onExecuteCommand reads
 * the lookup's response and adds the update to this composite.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

class DirtyMessagesCommand extends CompositeCommand {
    private final Context context;
    private final MailboxContext mailboxContext;

    public DirtyMessagesCommand(Context context, MailboxContext mailboxContext, long folderId) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        addCommand(new SelectDirtyIdsInFolder<>(context, new SelectDirtyIdsInFolder.Params<>(mailboxContext, folderId, SelectDirtyIdsInFolder.DirtyType.MOVE)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // No follow-up is added when the lookup was cancelled or returned null; the cast assumes a
        // CommonResponse that holds a String array.
        if(!command.isCancelled() && command instanceof SelectDirtyIdsInFolder && result != null) {
            String[] ids = (String[]) ((AsyncDbHandler.CommonResponse) result).getObj();
            // A missing or empty id array adds nothing, so the update command is only created when
            // at least one id came back.
            if(ids != null && ids.length > 0) {
                addCommand(createFollowUpCommand(context, mailboxContext, ids));
            }
        }
        return result;
    }

    private Command<?, ?> createFollowUpCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new UpdateMoveFlagCommand(context, mailboxContext, -1L, 4, ids);
    }
}
