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
    }

    protected void processChanges(E[] items) {
        executeChunked(items);
    }
}
