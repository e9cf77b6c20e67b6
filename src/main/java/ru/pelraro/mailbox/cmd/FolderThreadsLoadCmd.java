/*
 * Loads the mail threads of one folder by filling in the folder-specific hooks of
 * CheckNewInAllFoldersCommand. It builds the transport's thread request, merges loaded threads
 * with MergeThreads, deletes obsolete threads from the last thread on, and keeps thread timestamps
 * and counts on the MailBoxFolder. A successful merge queues LoadFolders, whose folders go to
 * onFoldersLoaded. Extra commands load messages for plain folder ids and threads for other
 * container ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteThreads;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class FolderThreadsLoadCmd extends CheckNewInAllFoldersCommand<MailThread, MailBoxFolder> {

    public FolderThreadsLoadCmd(Context context, LoadMailsParams loadParams) {
        super(context, loadParams);
    }

    public FolderThreadsLoadCmd(Context context, LoadMailsParams loadParams, RequestInitiator requestInitiator) {
        super(context, loadParams, requestInitiator);
    }

    @Override
    boolean isLimitReached(List<MailThread> newItems, MailBoxFolder folder, int offset) {
        // Folder and offset are ignored. The limit is reached once the loaded list holds at least
        // the params' limit, for example 60 threads with a limit of 60.
        return newItems.size() >= getLoadParams().getLimit();
    }

    @Override
    protected String lastMessageIdOf(MailThread mailThread) {
        // The id is requested for container 0L rather than for the loaded folder's id.
        return  mailThread.getLastMessageId(0L);
    }

    @Override
    long getThreadsCount() {
        return getFolderThreadsCount(getContainer());
    }

	int getFolderThreadsCount(MailBoxFolder container) {
		return container.getThreadsCount();
	}

	@Override
    protected List createAdditionalCommands(Collection containerIds, Collection folderIds) {
        final List<Command<?, ?>> result = new ArrayList<>();
        for (final String folderId : (Collection<String>) folderIds) {
            final LoadMailsParams loadMessageParams = 
		            new LoadMailsParams(getMailboxContext(), folderId, 0, 60);
            result.add(new MailsStorage(mContext, loadMessageParams));
        }

        for (final Long aContainerId : (Collection<Long>) containerIds) {
            final LoadMailsParams loadThreadParams = 
		            new LoadMailsParams(getMailboxContext(), aContainerId, 0, 60);
            if (!getLoadParams().equals(loadThreadParams)) {
                result.add(new FolderThreadsLoadCmd(mContext, loadThreadParams));
            }
        }
        return result;
    }

    @Override
    protected Command createFoldersCountersCommand(List changedIds) {
        // Any call throws, so this loader never supplies a folder counters command.
        throw new UnsupportedOperationException();
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(final Command<?, T> command, CommandContext context) {
        final T result = super.onExecuteCommand(command, context);
        // A successful merge queues a reload of the account's folders. A LoadFolders result with
        // an OK status then passes its folder list to onFoldersLoaded. The response is returned
        // unchanged either way.
        if (isMergeSuccessful(command, result)) {
            addCommand(new LoadFolders(getContext(), getLoadParams().getAccount()));
        } else if (command instanceof LoadFolders && DatabaseCommand.statusOK(result)) {
            onFoldersLoaded(((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result).getList());
        }
        return result;
    }

    @Override
    LoadEntity createLoadEntity(AccountIdParams params) {
        return new LoadFolder(mContext, params);
    }

    @Override
    Command buildMainCommand(LoadMailsParams loadParams, RequestInitiator requestInitiator) {
        return getMailboxContext().getTransport().createLoadThreadsRequestCommand(mContext, loadParams, requestInitiator);
    }

    @Override
    MergeChunkToDb buildMergeCommand(List<MailThread> result, int offset) {
        return new MergeThreads(mContext, new MergeThreads.Params(result, getLoadParams(), offset));
    }

    @Override
    MergeChunkToDb createFoldersMergeChunk(List<MailBoxFolder> folders) {
        return new MergeFolders(mContext, new MergeChunkToDb.MergeChunkParams(folders, getLoadParams().getAccount()));
    }

    DatabaseCommand<?, MailThread, Integer> createDeleteObsoleteThreadsCmd(final MailThread mailThread) {
        // The delete params combine this command's load params with the thread's last message id
        // in the loaded container.
        return new DeleteObsoleteThreads(mContext, new DeleteObsoleteThreads.Params(getLoadParams(), mailThread.getLastMessageId(getLoadParams().getContainerId())));
    }

    @Override
    DatabaseCommand createDeleteCommand(MailThread lastThread) {
        return createDeleteObsoleteThreadsCmd(lastThread);
    }

    @Override
    protected void setLastModified(MailBoxFolder container, long lastUpdateTime) {
        // Sets both the base last-modified value and the folder's thread timestamp, which
        // getThreadsLastModifiedOf reads back.
        super.setLastModified(container, lastUpdateTime);
        container.setThreadsLastModified(lastUpdateTime);
    }

    @Override
    protected long getThreadsLastModifiedOf(MailBoxFolder boxFolder) {
        return boxFolder.getThreadsLastModified();
    }

    @Override
    protected void onItemsLoaded(List<MailThread> items) {
        super.onItemsLoaded(items);
        // Only the first loaded thread is read: its last message id in this folder becomes the
        // folder's server last message id. An empty load leaves that value unchanged.
        if (items.size() > 0) {
            final MailBoxFolder folder = getContainer();
            folder.setServerLastMessageId(items.get(0).getLastMessageId(folder.getId()));
        }
    }
}
