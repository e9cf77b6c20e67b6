package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.TimedPairedCollections;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of the items of a container (the threads of a folder, the messages of a
 * thread): the stored container first, then the page from the server, which is merged into the
 * database. A page shorter than asked is the end of the container, so the stored items past its
 * last item are deleted.
 *
 * @param <T>  the items
 * @param <ID> the container's id
 * @param <P>  the container
 */
@LogConfig(logLevel = Level.D, logTag = "LoadMailItemsCommand")
public abstract class LoadMailItemsCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>>
        extends BaseLoadMailsCommand<T, ID, P> {

    private static final Log LOG = Log.getLog(LoadMailItemsCommand.class);

    private LoadEntity<P, ID> loadContainer;
    private P container;
    private long lastSyncTime;
    private FolderSyncCommand folderSync;
    private boolean lastPage;

    public LoadMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        super(context, params, initiator);
        performLoad();
    }

    @Override
    protected void performLoad() {
        loadContainer = createLoadEntity(new AccountIdParams<ID>(getLoadParams().getContainerId(), getLoadParams().getAccount()));
        addCommand(loadContainer);
    }

    /**
     * The stored container, once loaded.
     */
    protected P getContainer() {
        return container;
    }

    abstract LoadEntity<P, ID> createLoadEntity(AccountIdParams<ID> params);

    /**
     * Whether the page holds all the items asked for, so the container may have more.
     */
    abstract boolean isLimitReached(List<T> newItems, P container, int offset);

    @Override
    boolean hasMorePages(List<T> results, P container, int offset) {
        return isLimitReached(results, container, offset);
    }

    protected abstract String lastMessageIdOf(T item);

    /**
     * Deletes the stored items of the container that come after the given last item.
     */
    abstract DatabaseCommand<?, ?, ?> createDeleteCommand(T lastItem);

    /**
     * The server time the container's items were last changed, sent with the request so that the
     * server answers "not modified" when nothing changed.
     */
    protected long getThreadsLastModifiedOf(P container) {
        return getLoadParams().getLastModified();
    }

    protected void setLastModified(P container, long lastUpdateTime) {
        lastSyncTime = lastUpdateTime;
    }

    @Override
    long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Called with each page of items from the server before they are merged.
     */
    protected void onItemsLoaded(List<T> items) {
        addLoadedResults(items);
    }

    /**
     * A page came: not a "not modified" answer, which carries no page.
     */
    @Override
    <V> boolean isMainSuccessful(Command<?, V> command, V result) {
        return super.isMainSuccessful(command, result) && !(result instanceof CommandStatus.NOT_MODIFIED)
                && ((CommandStatus<?>) result).getData() != null;
    }

    @Override
    @CheckForNull
    @SuppressWarnings("unchecked")
    protected <V> V onExecuteCommand(Command<?, V> command, CommandContext context) {
        V result = super.onExecuteCommand(command, context);
        if (command == loadContainer && DatabaseCommand.statusOK(result)) {
            onContainerLoaded(((AsyncDbHandler.CommonResponse<P, Integer>) result).getItem());
        } else if (isMainSuccessful(command, result)) {
            onPageLoaded((TimedPairedCollections<T, ?>) ((CommandStatus<?>) result).getData());
        } else if (lastPage && isMergeSuccessful(command, result)) {
            onLastPageMerged(((AsyncDbHandler.CommonResponse<T, ?>) result).getList());
        } else if (super.isMainSuccessful(command, result)) {
            // nothing changed on the server since the last sync (or no page was asked for): the
            // stored items stay as they are
            setResult(result);
        } else if (isMainFailed(command, result)) {
            setResult(result);
        }
        return result;
    }

    private void onContainerLoaded(@CheckForNull P loaded) {
        if (loaded == null && folderSync == null) {
            // the first sync of an account just signed in may come before its folders are stored:
            // they are synced first (as the data manager does), then the container is read again
            folderSync = new FolderSyncCommand(getContext(), getLoadParams().getMailboxContext());
            addCommand(folderSync);
            performLoad();
            return;
        }
        if (loaded == null) {
            LOG.w("No stored container " + getLoadParams().getContainerId());
            setResult(new CommandStatus.ERROR<>("no container " + getLoadParams().getContainerId()));
            return;
        }
        container = loaded;
        LoadMailsParams<ID> params = getLoadParams();
        addCommand(startMainCommand(new LoadMailsParams<ID>(params.getMailboxContext(), params.getContainerId(),
                params.getOffset(), params.getLimit(), getThreadsLastModifiedOf(loaded))));
    }

    private void onPageLoaded(TimedPairedCollections<T, ?> page) {
        List<T> items = new ArrayList<>(page.getKeys());
        setLastModified(container, page.getTimestamp());
        onItemsLoaded(items);
        addCommand(startMergeCommand(items, getLoadParams().getOffset()));
        lastPage = !items.isEmpty() && !isLimitReached(items, container, getLoadParams().getOffset());
    }

    /**
     * The merge orders the page as the items are stored, by id, the newest first (the server lists
     * by date): its last item has the page's lowest id, the bound of the items to drop.
     */
    private void onLastPageMerged(List<T> merged) {
        T last = merged.get(merged.size() - 1);
        LOG.d("End of " + getLoadParams().getContainerId() + ", dropping items after " + lastMessageIdOf(last));
        addCommand(createDeleteCommand(last));
    }
}
