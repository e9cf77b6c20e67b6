/*
 * Collects the messages of the threads in the current folder. One database command selects the
 * threads, then the messages of each thread are loaded one thread at a time by a command the
 * subclass creates. The gathered messages are sorted with a comparator built from the folder id.
 * They are returned from onExecute in place of the composite's own result.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.SelectMessagesInThreadDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectThreadsInFolderDbCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class ThreadMessagesLoadCommand extends CompositeCommand {
    private final MailboxContext mailboxContext;
    private final Context context;

    /**
     * Accumulates messages from every thread load and is the object onExecute returns.
     */
    private final List<MailMessage> threadMessages = new ArrayList<MailMessage>();

    /**
     * Threads still waiting; polled one at a time, so only one message load is queued at once.
     */
    private Queue<MailThreadRepresentation> pendingThreads = new LinkedList<MailThreadRepresentation>();

    public ThreadMessagesLoadCommand(MailboxContext mailboxContext, Context context) {
        this.mailboxContext = mailboxContext;
        this.context = context;
        // Folder and login come from the mailbox context given here.
        SelectThreadsInFolderDbCmd.Params threadsInFolderParams = new SelectThreadsInFolderDbCmd.Params(mailboxContext.getFolderId(),
                mailboxContext.getProfile().getLogin(),
                20);
        addCommand(new SelectThreadsInFolderDbCmd(context, threadsInFolderParams));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // A null result or an empty list queues no loads, and the command then returns an empty
        // list.
        if (command instanceof SelectThreadsInFolderDbCmd && result != null) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (response.getList() != null && response.getList().size() > 0) {
                pendingThreads.addAll(response.getList());
                loadNextThread();
            }
        } else if (command instanceof SelectMessagesInThreadDbCmd) {
            // A missing response or list adds nothing but still moves on to the next thread, so
            // one failed thread does not stop the rest.
            AsyncDbHandler.CommonResponse commonResponse = (AsyncDbHandler.CommonResponse) result;
            if (commonResponse != null && commonResponse.getList() != null) {
                threadMessages.addAll(commonResponse.getList());
            }
            loadNextThread();
        }
        return result;
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        // Sorting follows super.onExecute, and its return value is replaced by the collected list.
        super.onExecute(commandContext);
        sortThreadMessages();
        return threadMessages;
    }

    private void sortThreadMessages() {
        Collections.sort(threadMessages, new UnreadFirstMailsComparator(getMailboxContext().getFolderId()));
    }

    private void loadNextThread() {
        if (!pendingThreads.isEmpty()) {
            // Each thread is loaded by its mail thread id and the profile login.
            SelectMessagesInThreadDbCmd.Params newParams = new SelectMessagesInThreadDbCmd.Params(mailboxContext.getProfile().getLogin(),
                    pendingThreads.poll().getMailThread().getId(),
                    20);
            final SelectMessagesInThreadDbCmd threadMessagesLoader = createThreadMessagesCommand(newParams);
            addCommand(threadMessagesLoader);
        }
    }

    @NonNull
    protected abstract SelectMessagesInThreadDbCmd createThreadMessagesCommand(SelectMessagesInThreadDbCmd.Params params);

    public Context getContext() {
        return context;
    }

    public MailboxContext getMailboxContext() {
        return mailboxContext;
    }
}
