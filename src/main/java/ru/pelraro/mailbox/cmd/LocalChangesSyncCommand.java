package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the changes made locally (offline) to the server: the items a selection step finds are
 * queued as chunked server commands.
 */
public abstract class LocalChangesSyncCommand<E, T extends Command<?, ? extends CommandStatus<?>>> extends MassOperationCommand<E, T> {

    protected LocalChangesSyncCommand(Context context, MailboxContext mailboxContext, boolean updateCounters) {
        super(context, mailboxContext, updateCounters);
        // With no changed items the group runs no status-giving step: it ends NOT_EXECUTED, which
        // the sync of local changes does not take for a failure.
        setResult(new CommandStatus.NOT_EXECUTED<>());
    }

    protected void processChanges(E[] items) {
        executeChunked(items);
    }
}
