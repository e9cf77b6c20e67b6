package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Syncs a flag kept on mails (unsubscribe): for every chunk of the mails that the select step
 * finds, the local flag is cleared first and then the server command is sent. Only the server
 * commands' statuses are checked.
 */
public abstract class SyncFlagRequest<T extends Command<?, ? extends CommandStatus<?>>> extends MoveMessageBase<T> {

    private final Set<Command<?, ?>> serverCommands = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Command<?, ?>, Boolean>()));

    public SyncFlagRequest(Context context, MailboxContext mailboxContext, boolean forFilters) {
        super(context, mailboxContext, forFilters);
    }

    @Override
    protected void executeChunk(MailMessage... chunk) {
        addSetFlagCommand(ChangeMailsRequest.getIds(chunk));
        super.executeChunk(chunk);
    }

    @Override
    protected T createCommand(MailMessage... chunk) {
        T command = createUnsubscribeCommand(ChangeMailsRequest.getIds(chunk));
        serverCommands.add(command);
        return command;
    }

    @Override
    protected boolean shouldHandleStatus(Command<?, ?> command) {
        return serverCommands.contains(command);
    }

    protected abstract void addSetFlagCommand(String[] ids);

    protected abstract T createUnsubscribeCommand(String... ids);
}
