/*
 * Runs a source command, lets the subclass pick messages from its result, then fetches each
 * message's content in the background one at a time. After each successful fetch it queues an
 * avatar load built from that content. Every finished fetch calls onFinished and queues the next
 * message, until the list is empty or the command is cancelled.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class PrefetchMessagesCommand extends BasePrefetcher {
    /**
     * Stays null until the source command returns a non-null result; the fetches that reach the
     * branch calling prefetchNext again are queued from this list.
     */
    private List<MailMessage> pendingMessages;
    private Command<?, ?> command;

    public PrefetchMessagesCommand(Context context, MailboxContext mailboxContext, Command<?, ?> command) {
        super(context, mailboxContext);
        this.command = command;
        addCommand(this.command);
    }

    /**
     * Hook for subclasses, called after every message fetch whether it succeeded or not; it does
     * nothing here.
     */
    void onFinished(){};

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (command == this.command && result != null) {
            pendingMessages = new LinkedList<MailMessage>(extractMessages(result));
            prefetchNext();
        } else if (command instanceof GetMailMessageCommand) {
            GetMailMessageCommand gmcc = (GetMailMessageCommand)command;
            // The avatar load is queued only for an OK fetch, using the fetched content.
            if (gmcc.statusOK()) {
                MailMessageContent content = ((CommandStatus.OK<MailMessageContent>)gmcc.getResult()).getData();
                AvatarLoadCommand.AvatarLoadParams avatarLoadParams = new AvatarLoadCommand.AvatarLoadParams(content);
                addCommand(new AvatarLoadCommand(getContext(), avatarLoadParams));
            }
            onFinished();
            prefetchNext();
        }
        return result;
    }

    private void prefetchNext() {
        // Cancellation stops the chain before the next fetch is queued.
        if (!(pendingMessages.isEmpty()) && !isCancelled()) {
            // Each fetch uses the head message's id and the profile login and is marked as a
            // background request.
            GetMailMessageCommand.MailContentParams mailContentParams =
                    new GetMailMessageCommand.MailContentParams(pendingMessages.remove(0).getId(), getMailboxContext().getProfile().getLogin());
            addCommand(new GetMailMessageCommand(mContext, getMailboxContext(), mailContentParams, RequestInitiator.BACKGROUND));
        }
    }

    protected abstract List<MailMessage> extractMessages(Object response);

}
