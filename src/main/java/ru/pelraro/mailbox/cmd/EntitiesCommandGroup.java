package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A mass operation over entities (mails) that a preceding step of the group reports as changed:
 * each reported batch is queued as chunked commands.
 */
public abstract class EntitiesCommandGroup<E, T extends Command<?, ? extends CommandStatus<?>>> extends MassOperationCommand<E, T> {

    protected EntitiesCommandGroup(Context context, MailboxContext mailboxContext, boolean updateCounters) {
        super(context, mailboxContext, updateCounters);
        // With no changed items the group runs no status-giving step: it ends NOT_EXECUTED, which
        // the sync of local changes does not take for a failure.
        setResult(new CommandStatus.NOT_EXECUTED<>());
    }

    /**
     * Queues the commands for the changed entities, in chunks.
     */
    protected void onEntitiesChanged(E[] entities) {
        executeChunked(entities);
    }
}
