/*
 * Sends flag and read-state changes of threads to the server, then clears their local marks. The
 * constructor fixes which kinds of change apply. When the select of locally changed threads
 * returns, its list goes as an array to processChanges from the base class. Each finished
 * MarkThreadCommand whose status is not terminal queues a database command that clears the marks
 * for exactly the thread ids that request carried.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends flag and read state changes of threads and clears their local marks afterwards.
 */
public class MarkThreadsCommand extends ThreadChangesCommand {

    @Override
    protected Command createCommand(Object[] threadsData) {
        // The cast requires the thread data handed in to hold only MailThreadRepresentation
        // objects.
        return createMarkCommand((MailThreadRepresentation[]) threadsData);
    }

    public MarkThreadsCommand(Context context, MailboxContext mailboxContext) {
        // The mask names flag/unflag and read/unread as the changes this command deals with,
        // starting from an empty mask of 0.
        super(context, mailboxContext,
                new ChangesBitmask.Builder(0).setFlagUnflagChanged(true).setReadUnreadChanged(true).build());
    }

    @Nullable
    @Override
    protected Object onExecuteCommand(Command command, CommandContext executor) {
        Object result = super.onExecuteCommand(command, executor);
        if (command instanceof SelectLocalChangedThreadsDbCmd) {
            AsyncDbHandler.CommonResponse<MailThreadRepresentation, String> list = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, String>) result;
            // A failed response, or one without a list, starts no server request.
            if (list != null && !list.isFailed() && list.getList() != null) {
                List<MailThreadRepresentation> data = list.getList();
                final MailThreadRepresentation[] threads = data.toArray(new MailThreadRepresentation[data.size()]);
                processChanges(threads);
            }
        } else if (command instanceof MarkThreadCommand) {
            MarkThreadCommand cmd = ((MarkThreadCommand) command);
            // Marks stay set only for statuses that isStatusTerminal lists (auth failures,
            // cancellation, not executed and similar). Any other status, OK included, clears them.
            if (!SyncMailItemsCommand.isStatusTerminal(cmd)) {
                ClearThreadsMarksDbCmd.Params params = new ClearThreadsMarksDbCmd.Params(
                        cmd.getParams().getIds(), getChanges());
                addCommand(new ClearThreadsMarksDbCmd(getAppContext(), params));
            }
        }
        return result;
    }

    /**
     * All given threads go into one params builder, so a single MarkThreadCommand covers the whole
     * array.
     */
    protected MarkThreadCommand createMarkCommand(MailThreadRepresentation... threads) {
        MarkThreadCommand.Params.Builder paramsBuilder = new MarkThreadCommand.Params.Builder();
        for (MailThreadRepresentation thread : threads) {
            paramsBuilder.add(thread);
        }
        return new MarkThreadCommand(getAppContext(), paramsBuilder.build(getMailboxContext()));
    }
}
