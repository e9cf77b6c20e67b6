package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a change made to mails locally (move, spam, no spam) to the server: for every chunk of the
 * changed mails that the select step finds, the server command goes first and then the command
 * that updates the local change flags of those mails. Only the server commands' statuses are
 * checked, so a failed one drops the flag update queued after it.
 */
public abstract class ChangeMailsRequest<T extends Command<?, ? extends CommandStatus<?>>> extends MoveMessageBase<T> {

    private final Set<Command<?, ?>> serverCommands = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Command<?, ?>, Boolean>()));

    public ChangeMailsRequest(Context context, MailboxContext mailboxContext, boolean byUser) {
        super(context, mailboxContext, byUser);
    }

    @Override
    protected void executeChunk(MailMessage... chunk) {
        super.executeChunk(chunk);
        addFlagCommand(getIds(chunk));
    }

    @Override
    protected T createCommand(MailMessage... chunk) {
        T command = createServerCommand(getIds(chunk));
        serverCommands.add(command);
        return command;
    }

    @Override
    protected boolean shouldHandleStatus(Command<?, ?> command) {
        return serverCommands.contains(command);
    }

    static String[] getIds(MailMessage[] messages) {
        String[] ids = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            ids[i] = messages[i].getId();
        }
        return ids;
    }

    protected abstract T createServerCommand(String... ids);

    protected abstract void addFlagCommand(String[] ids);
}
