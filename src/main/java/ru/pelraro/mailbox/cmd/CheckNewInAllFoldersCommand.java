package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFoldersGetChanged;
import ru.pelraro.mailbox.cmd.database.metathreads.StoreMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.cmd.server.TimedPairedCollections;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads a page of the items of a folder; the folders that come with the server's answer (with
 * their new counters) are merged into the database too (a valid page holds only the folder
 * loaded, which is then merged alone). When that merge reports which folders
 * changed, the other changed folders are checked for new mail as well. The folders stored after
 * the load are what it reports.
 *
 * @param <T> the items
 * @param <P> the folder
 */
public abstract class CheckNewInAllFoldersCommand<T extends Identifier<String>, P extends MailBoxFolder>
        extends LoadMailItemsCommand<T, Long, P> {

    public CheckNewInAllFoldersCommand(Context context, LoadMailsParams<Long> params) {
        this(context, params, RequestInitiator.STANDARD);
    }

    public CheckNewInAllFoldersCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    /**
     * The number of items the folder holds on the server.
     */
    abstract long getThreadsCount();

    /**
     * Checks the folders with the given ids, whose counters changed, for new mail.
     */
    protected abstract Command<?, ?> createFoldersCountersCommand(List<Long> changedIds);

    abstract MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createFoldersMergeChunk(List<MailBoxFolder> folders);

    @Override
    @CheckForNull
    @SuppressWarnings("unchecked")
    protected <V> V onExecuteCommand(Command<?, V> command, CommandContext context) {
        V result = super.onExecuteCommand(command, context);
        if (isMainSuccessful(command, result)) {
            TimedPairedCollections<T, MailBoxFolder> page = (TimedPairedCollections<T, MailBoxFolder>) ((CommandStatus<?>) result).getData();
            if (page.isValid()) {
                // the answer holds just the folder loaded (an IMAP mailbox's, read from the
                // database): its counters are stored, the other folders stay
                addCommand(new MergeFoldersGetChanged(getContext(), new MergeChunkToDb.MergeChunkParams<>(
                        new ArrayList<>(page.getValues()), getLoadParams().getAccount(), false, false)));
            } else if (!page.getValues().isEmpty()) {
                addCommand(createFoldersMergeChunk(new ArrayList<>(page.getValues())));
            }
            if (page instanceof SmartStatusCommand.StatusResult && getLoadParams().getOffset() == 0
                    && MailBoxFolder.isIncoming(getLoadParams().getContainerId())) {
                // the smart status of the inbox gathers the meta threads: they are stored in place
                // of the account's former ones
                addCommand(new StoreMetaThreadsDbCmd(getContext(), getLoadParams().getAccount(),
                        new ArrayList<>(((SmartStatusCommand.StatusResult<?>) page).getThreads())));
            }
        } else if (command instanceof MergeFoldersGetChanged && DatabaseCommand.statusOK(result)) {
            List<Long> changedIds = otherFolderIds(((AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result).getList());
            if (!changedIds.isEmpty()) {
                addCommand(createFoldersCountersCommand(changedIds));
            }
        }
        return result;
    }

    private List<Long> otherFolderIds(List<MailBoxFolder> folders) {
        List<Long> ids = new ArrayList<>();
        for (MailBoxFolder folder : folders) {
            if (!folder.getId().equals(getLoadParams().getContainerId())) {
                ids.add(folder.getId());
            }
        }
        return ids;
    }

    /**
     * The folders as stored after the load; they go out with the load's result.
     */
    @SuppressWarnings("unchecked")
    protected void onFoldersLoaded(List<MailBoxFolder> folders) {
        storeLoadedItems((List<P>) (List<?>) folders);
    }
}
