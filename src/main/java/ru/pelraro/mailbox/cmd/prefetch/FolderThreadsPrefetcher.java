/*
 * Walks up to 20 threads of the current folder, read from the database, one at a time. For each
 * thread that has messages, it counts that thread's messages stored for its folder. When the count
 * is short, it syncs the thread from the server before moving on. pendingThreads holds the threads
 * not yet visited, and currentThread holds the one whose count or sync is in flight. Each
 * completed count or sync polls the next thread.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

import javax.annotation.Nullable;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncThreadMessagesCommand;
import ru.pelraro.mailbox.cmd.database.CountThreadMessagesInFolderDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectThreadsInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderThreadsPrefetcher extends BasePrefetcher {

    private final Queue<MailThreadRepresentation> pendingThreads = new LinkedList<>();
    /**
     * Read when the count result arrives, so it must be the thread whose count command was queued
     * last.
     */
    private MailThreadRepresentation currentThread;

    public FolderThreadsPrefetcher(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new SelectThreadsInFolderDbCmd(context, new SelectThreadsInFolderDbCmd.Params(
                mailboxContext.getFolderId(),
                mailboxContext.getProfile().getLogin(),
                20)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        final T tResult = super.onExecuteCommand(cmd, context);
        if (cmd instanceof SelectThreadsInFolderDbCmd && tResult != null) {
            final AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> response = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?>) tResult;
            if (response.getList() != null) {
                pendingThreads.addAll(response.getList());
                pollNextThread();
            }
        } else if (cmd instanceof CountThreadMessagesInFolderDbCmd && tResult != null) {
            final AsyncDbHandler.CommonResponse<Integer, ?> response = (AsyncDbHandler.CommonResponse<Integer, ?>) tResult;
            // Syncs only when the stored count is below both 20 and the thread's own message
            // count; for example, 5 stored of 12 triggers a load, while 12 of 12 or 20 of 40 moves
            // on.
            if (response.getCount() < 20 && response.getCount() < currentThread.getMessagesCount()) {
                loadThreadMails();
            } else {
                pollNextThread();
            }
        } else if (cmd instanceof SyncThreadMessagesCommand) {
            pollNextThread();
        }
        return tResult;
    }

    private void loadThreadMails() {
        final LoadMailsParams<String> params = new LoadMailsParams<>(getMailboxContext(),
                currentThread.getMailThread().getId(),
                0, 20);
        // Queues a background sync keyed by the thread id, with the range 0 to 20.
        addCommand(SyncCommandBuilder.fromContext(mContext).withInitiator(RequestInitiator.BACKGROUND).createFolderCommand(params));
    }

    private void pollNextThread() {
        if (!pendingThreads.isEmpty()) {
            // A thread whose message count is zero is polled but queues nothing.
            currentThread = pendingThreads.poll();
            if (currentThread.getMessagesCount() > 0) {
                addCommand(new CountThreadMessagesInFolderDbCmd(mContext,
                        new CountThreadMessagesInFolderDbCmd.Params(getMailboxContext().getProfile().getLogin(), currentThread.getMailThread().getId(), currentThread.getFolderId())));
            }
        }
    }
}
