/*
 * Counts the threads stored for the current folder. When there are fewer than 20 and the count has
 * no error, it queues a command built by createMessageIdCommand from the folder id with the range
 * 0 to 20.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.CountThreadsInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class ThreadsCountPrefetcher extends BasePrefetcher {

    public ThreadsCountPrefetcher(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new CountThreadsInFolderDbCmd(context, new AccountIdParams<>
                (mailboxContext.getFolderId(), mailboxContext.getProfile().getLogin())));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        final T tResult = super.onExecuteCommand(cmd, context);
        // The instanceof test also rejects a null result, so no separate null check is needed.
        if (cmd instanceof CountThreadsInFolderDbCmd && tResult instanceof AsyncDbHandler.CommonResponse) {
            final AsyncDbHandler.CommonResponse<Integer, ?> response = (AsyncDbHandler.CommonResponse<Integer, ?>) tResult;
            // For example, 19 stored threads queue the command, while 20 or more do not.
            if (response.getCount() < 20 && response.getError() == null) {
                final LoadMailsParams<Long> params = new LoadMailsParams<>(getMailboxContext(), getFolderId(),
                        0, 20);
                addCommand(SyncCommandBuilder.fromContext(mContext).createMessageIdCommand(params));
            }
        }
        return tResult;
    }
}
