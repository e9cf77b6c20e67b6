/*
 * Tops up a folder's message headers. It counts the messages stored locally for the folder and,
 * when fewer than 20 are present and the count succeeded, queues a background sync with the range
 * 0 to 20. The sync's result is passed on only when it reports OK and the prefetcher was not
 * cancelled; otherwise null is returned.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "HeadersPrefetch")
public class HeadersPrefetcher extends BasePrefetcher {

    private final static Log log = Log.getLog(HeadersPrefetcher.class);

    private final long folderId;

    public HeadersPrefetcher(CommonDataManager dataManager, MailboxContext context, long folderId) {
        super(dataManager, context);
        this.folderId = folderId;
        addCommand(new MessagesCountInFolderCommand(dataManager.getApplicationContext(),
                new AccountIdParams<>(folderId, context.getProfile().getLogin())));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        T tResult = super.onExecuteCommand(cmd, context);
        if (cmd instanceof MessagesCountInFolderCommand) {
            AsyncDbHandler.CommonResponse<Integer, ?> response = (AsyncDbHandler.CommonResponse<Integer, ?>) tResult;
            // A null response, or one carrying an error, queues nothing; for example, a count of 8
            // triggers the load, while a count of 20 or more does not.
            if (response != null && response.getCount() < 20 && response.getError() == null) {
                final LoadMailsParams<Long> params = new LoadMailsParams<Long>(getMailboxContext(), folderId,
                        0, 20);
                addCommand(SyncCommandBuilder.fromContext(mContext).withInitiator(RequestInitiator.BACKGROUND).createLoadCommand(params));
            }
        } else if (cmd instanceof SyncMessagesCommand) {
            if (isCancelled() || !CommandStatusUtils.statusOK(tResult)) {
                // Replacing the result with null hides a failed or cancelled sync from whatever
                // receives the return value.
                tResult = null;
            }
        }
        return tResult;
    }
}
