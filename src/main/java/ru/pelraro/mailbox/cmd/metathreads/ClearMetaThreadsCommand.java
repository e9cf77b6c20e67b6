/*
 * Clears meta threads in the database while cache notifications are locked and, in the threads
 * variant, moves the threads returned by the clear into trash. The constructor picks one of two
 * database commands from the thread preference. onExecuteCommand turns every database response
 * into a command status and queues move commands from a map result. A failed database step removes
 * the queued commands and leaves an error as the result.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.MoveThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.database.metathreads.ClearMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.metathreads.ClearMetaThreadsWithThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.metathreads.MetaThreadsParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ClearMetaThreadsCommand extends BaseMailboxCommand {
    public ClearMetaThreadsCommand(Context context, MailboxContext mailboxContext, MetaThreadsParams request) {
        super(context, mailboxContext);
        // The choice is read once, at construction, so a later preference change does not affect
        // this instance.
        if (ThreadPreferenceActivity.isCurrentThreadsEnabled(context)) {
            addCommand(new ClearMetaThreadsWithThreadsDbCmd(context, request));
        } else {
            addCommand(new ClearMetaThreadsDbCmd(context, request));
        }
    }

    @Override
    @Nullable
    protected Object onExecute(CommandContext commandContext) {
        DoubledObjectCache originalCache = CommonDataManager.from(getContext()).getOriginalCache();

        try {
            // Notifications from the original cache stay locked while the child commands run, and
            // the finally block unlocks them even when execution throws.
            originalCache.lockNotification();
            return super.onExecute(commandContext);
        } finally {
            originalCache.unLockNotification();
        }
    }

    @Override
    @javax.annotation.Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        // This branch also runs for each queued move, since its result is a response too; a failed
        // move removes any moves still queued, while a successful one sets OK again.
        if (result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse commonResponse = (AsyncDbHandler.CommonResponse) result;
            if (commonResponse.isFailed()) {
                removeAllCommands();
                CommandStatus.ERROR error = new CommandStatus.ERROR<Object>(commonResponse.getError());
                setResult(error);
                return (T)error;
            } else {
                // Only the threads variant can add moves; e.g. a map with two keys queues two move
                // commands, each with its key, its thread list and the trash folder id.
                if(command instanceof ClearMetaThreadsWithThreadsDbCmd && commonResponse.getObj() instanceof Map) {
                    Map<Long, List<MailThreadRepresentation>> threadsToMove =
                            (Map<Long, List<MailThreadRepresentation>>) commonResponse.getObj();
                    for (Map.Entry<Long, List<MailThreadRepresentation>> entry : threadsToMove.entrySet()) {
                        MoveThreadsDbCmd.Params moveParams = new MoveThreadsDbCmd.Params(getLogin(), entry.getValue(), entry.getKey(), MailBoxFolder.FOLDER_ID_TRASH);
                        addCommand(new MoveThreadsDbCmd(getContext(), moveParams));
                    }
                }
                // Success yields an empty UndoParams, and that status replaces the raw response as
                // the returned value.
                final CommandStatus.OK<UndoParams> ok = new CommandStatus.OK<UndoParams>(new UndoParams());
                setResult(ok);
                return (T) ok;
            }
        }
        return result;
    }
}
