/*
 * Base for header-loading events bound to one container id, such as a folder or thread. After an
 * asynchronous command finishes, updateOnAsyncComplete sends the receiver the container's count,
 * then freshly cached headers when the sync actually changed something. Reads made here skip the
 * authorized and pin access checks. For an arbitrated command, getResult picks out the status of
 * its sync command, unwrapping wrapper commands. A folder-access denial is passed to the receiver
 * only when the denied folder is the current one.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.ArbitrableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadsLoader")
public abstract class OrdinaryHeadersEvent<T extends MailItem<?>, ID extends Serializable, V extends HeadersEvent.HeadersReceiver<T>> extends HeadersEvent<T, ID, V> {

    private static final long serialVersionUID = -8199591804066656994L;

    protected static final int ABSENT_CONTAINER = -1;
    private static final Log log = Log.getLog(OrdinaryHeadersEvent.class);
    private final ID mContainerId;

    protected OrdinaryHeadersEvent(HeadersFragment<V> fragment,
                                   final EntityManagerFactory<T, ID> factory,
                                   final ID containerId) {
        super(fragment, factory);
        mContainerId = containerId;
    }

    public ID getContainerId() {
        return mContainerId;
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack,
                                     MailBoxFolder folder) {
        super.onFolderAccessDenied(callBack, folder);
        V receiver = getReceiver();
        CommonDataManager dataManager = getDataManager();
        // The receiver and data manager may already be gone; the denial is reported only when the
        // denied folder is the one currently shown.
        if (receiver != null && dataManager != null && dataManager.getCurrentFolderId() == folder.getId()) {
            receiver.getAccessHandler().onAccessDenied();
        }
    }

    protected void updateOnAsyncComplete(Command<?, ?> command, UpdateHeadersEvent.UpdateHeadersReceiver<T> updateReceiver, int limit) {
        try {
            // The count is always sent before the change check; if either load throws, the
            // exception is only logged and onEventComplete is not called.
            updateReceiver.onCountLoaded(getCurrentContainerCounter());
            if (needUpdate(command)) {
                updateReceiver.onHeadersLoaded(getMailHeaders(limit));
                onEventComplete();
            }
        } catch (AccessibilityException e) {
            log.w("Unable to update headers");
        }
    }

    protected List<T> getMailHeaders(int limit) throws AccessibilityException {
        return getFactory().create(getDataManager()).getFromCache(getContainerId())
                .withoutAuthorizedAccessCheck()
                .withoutPinAccessCheck()
                .limit(limit).load();
    }

    protected int getCurrentContainerCounter() throws AccessibilityException {
        return getFactory().create(getDataManager()).refresh(getContainerId()).withoutAuthorizedAccessCheck().withoutPinAccessCheck().countOf();
    }

    protected boolean needUpdate(Command command) {
        CommandStatus<?> status = getResult(command);
        // Reloads only for an uncancelled command whose status is OK and not NOT_MODIFIED; a null
        // status, when no sync command is found, fails this test.
        return !command.isCancelled() && (status instanceof CommandStatus.OK) && !(status instanceof CommandStatus.NOT_MODIFIED);
    }

    protected CommandStatus<?> getResult(Command command) {
        // Non-arbitrated commands fall through to a cast of their own result.
        if (command instanceof ArbitrableCommand) {
            // the status of the sync command among the arbitrated ones, unwrapping wrapped commands
            @SuppressWarnings("unchecked")
            ArbitrableCommand arbitrableCommand = (ArbitrableCommand) command;
            Map<? extends Command<?, ?>, CommandStatus<?>> asyncCommands = (Map) arbitrableCommand.getResults();
            for (Map.Entry<? extends Command<?, ?>, CommandStatus<?>> entry : asyncCommands.entrySet()) {
                Command<?, ?> innerCommand = entry.getKey();
                // Unwraps one level of wrapping so a wrapped sync command is still recognised.
                if (innerCommand instanceof CommandWrapper) {
                    innerCommand = ((CommandWrapper<?>) innerCommand).getWrappedCommand();
                }
                // The first sync command found in the result map's iteration order decides the
                // status.
                if (innerCommand instanceof SyncMailItemsCommand) {
                    return entry.getValue();
                }
            }
            // No sync command among the results.
            return null;
        }
        return (CommandStatus<?>) command.getResult();
    }
}
