/*
 * Base for commands that sync mail folders. It gives SyncMailItemsCommand long-keyed load params
 * and uses SyncFoldersResultHandler as its executor. The handler first does the normal sync-result
 * handling. Only when the result came from a SyncOnPushRequest does it also record the ids of the
 * returned folders. After every command it runs, it reloads meta thread folders while any recorded
 * folder ids remain. The short constructor builds fixed params from the mailbox context, with the
 * standard initiator and no cache loader.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.FilterMessageLoader;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class SyncFoldersBaseCommand<T extends Identifier<String>> extends SyncMailItemsCommand<T, Long, MailBoxFolder> {

    public SyncFoldersBaseCommand(Context context, MailboxContext mailboxContext) {
        super(
                context,
                new LoadMailsParams(mailboxContext, 0L, 0, 60),
                RequestInitiator.STANDARD,
                null
        );
    }

    public SyncFoldersBaseCommand(final Context context, final LoadMailsParams<Long> params, final RequestInitiator initiator) {
        super(context, params, initiator, null);
    }

    public SyncFoldersBaseCommand(final Context context, final LoadMailsParams<Long> params, final RequestInitiator initiator, final FilterMessageLoader<T> cacheAccess) {
        super(context, params, initiator, cacheAccess);
    }


    static class SyncFoldersResultHandler<T extends Identifier<String>> extends SyncMailItemsCommand.SyncStateCommand<T, MailBoxFolder> {

        protected SyncFoldersResultHandler(Context context, MailboxContext mailboxContext, BaseLoadMailsCommand<T, ?, ?> syncRequest) {
            super(context, mailboxContext, syncRequest, null);
        }

        @Override
        protected void handleSyncResult(BaseLoadMailsCommand<?, ?, ?> source, BaseLoadMailsCommand.LoadMailsResult<T, MailBoxFolder> result) {
            super.handleSyncResult(source, result);
            // Only push-triggered syncs feed folder ids; results from any other source leave the
            // recorded ids unchanged.
            if (source instanceof SyncOnPushRequest) {
                List<Long> folderIds = collectFolderIdsFromThreads(result.getItems());
                addFolderIds(folderIds);
            }
        }

        /**
         * Copies each folder's id in list order; duplicates are kept and an empty list yields an
         * empty result.
         */
        private List<Long> collectFolderIdsFromThreads(List<MailBoxFolder> folders) {
            List<Long> folderIds = new ArrayList<>();
            for (MailBoxFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            return folderIds;
        }

        @Override
        protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
            T result = super.onExecuteCommand(command, context);
            // This runs after every sub-command, so meta thread folders are reloaded each time
            // while getFolderIds() is non-empty, not just once at the end.
            if (!getFolderIds().isEmpty()) {
                loadMetaThreadFolders();
            }
            return result;
        }
    }

    @Override
    protected SyncMailItemsCommand.SyncStateCommand<T, MailBoxFolder> createExecutor(Context context, LoadMailsParams<Long> params,
                                                                       BaseLoadMailsCommand<T, Long, MailBoxFolder> syncCommand, FilterMessageLoader<T> filterLoader) {
        // The handler gets only the mailbox context and the sync command; filterLoader is not
        // passed on, and the handler's own loader argument is null.
        return new SyncFoldersResultHandler<T>(context, params.getMailboxContext(), syncCommand);
    }
}
