/*
 * Fills in a thread's messages when few are stored. It counts the thread's local messages and, if
 * the count succeeded and is below 20, queues a background sync for that thread with the range 0
 * to 20.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.CountThreadMessagesDbCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadMessagesPrefetcher extends BasePrefetcher {

    /**
     * Kept for the sync step, which runs only after the count result returns.
     */
    private final String threadId;

    public ThreadMessagesPrefetcher(Context context, MailboxContext mailboxContext, String threadId) {
        super(context, mailboxContext);
        this.threadId = threadId;
        addCommand(new CountThreadMessagesDbCmd(context, new AccountIdParams<>
                (threadId, mailboxContext.getProfile().getLogin())));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        final T tResult = super.onExecuteCommand(cmd, context);
        if (cmd instanceof CountThreadMessagesDbCmd) {
            final AsyncDbHandler.CommonResponse<Integer, ?> response = (AsyncDbHandler.CommonResponse<Integer, ?>) tResult;
            // A null or failed response queues nothing; for example, a count of 3 triggers a load,
            // while a count of 20 does not. The sync result itself is returned without further
            // handling.
            if (response != null && response.getCount() < 20 && response.getError() == null) {
                final LoadMailsParams<String> params = new LoadMailsParams<>(getMailboxContext(), threadId,
                        0, 20);
                addCommand(SyncCommandBuilder.fromContext(mContext).withInitiator(RequestInitiator.BACKGROUND).createFolderCommand(params));
            }
        }
        return tResult;
    }
}
