/*
 * Base for syncing local thread changes. Construction queues a database query for the current
 * profile's threads whose changes match the given bitmask. Only mark-thread commands, including
 * subclasses, have their status checked. Subclasses read the bitmask and the context through the
 * getters.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class ThreadChangesCommand<T extends Command<?, ? extends CommandStatus<?>>> extends LocalChangesSyncCommand<MailThreadRepresentation, T> {

    private final ChangesBitmask changes;
    private final Context appContext;

    public ThreadChangesCommand(Context context, MailboxContext mailboxContext, ChangesBitmask changes) {
        super(context, mailboxContext, false);

        appContext = context;
        this.changes = changes;
        // This query is queued during construction, so it comes before any commands a subclass
        // adds in its own constructor.
        addCommand(new SelectLocalChangedThreadsDbCmd(context,
                new SelectLocalChangedThreadsDbCmd.Params(getMailboxContext().getProfile().getLogin(), this.changes)));
    }

    @Override
    protected boolean shouldHandleStatus(Command<?, ?> command) {
        return MarkThreadCommand.class.isAssignableFrom(command.getClass());
    }

    protected ChangesBitmask getChanges() {
        return changes;
    }

    protected Context getAppContext() {
        return appContext;
    }
}
