/*
 * Turns the finished command of a header refresh, load-more or update event into list state and
 * user feedback for a messages controller. On completion it stops the refresh and two performance
 * traces, then takes the status of the mail sync command from the command's results. It updates
 * the list decor and count, then sets the error flag and either reports an error or signals
 * completion. Errors follow the same path as completion, while denied access clears the list. Both
 * count setters add the rows of the controller's meta-threads adapter.
 */
package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

import java.util.List;
import java.util.Map;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailsRecyclerAdapter;
import ru.pelraro.mailbox.cmd.ArbitrableCommand;
import ru.pelraro.mailbox.cmd.BaseLoadMailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.NetworkUtils;

public class MailHeadersRefreshHandler<T extends MailItem<?>> implements GetMoreHeadersEvent.GetMoreReceiver<T>,
        RefreshMailHeadersEvent.RefreshReceiver<T>,
        UpdateHeadersEvent.UpdateHeadersReceiver<T> {

    private final static Log log = Log.getLog(MailHeadersRefreshHandler.class);

    private final BaseMessagesController<T, ?> controller;

    public MailHeadersRefreshHandler(BaseMessagesController<T, ?> controller) {
        this.controller = controller;
    }

    /**
     * When IMAP activation is not ready, only applyStatus acts, leaving the refresh indicator on;
     * the error flag, messages and completion callback are skipped.
     */
    @Override
    public void onEventLoaded(Command command) {
        controller.stopRefresh();
        PerformanceMonitor performanceMonitor = PerformanceMonitor.getInstance(controller.getContext());
        performanceMonitor.getPullToRefreshTrace().stop();
        performanceMonitor.getRegisterAccountTrace().stop();
        CommandStatus<?> status = findCommandStatus(command);
        applyStatus(status);

        if (!isImapNotReady(status)) {
            if (isNetworkAvailable()) {
                log.d("setRefreshError status " + status);
                // Set only while online; a missing status counts as an error, so null gives
                // setHasError(true) and an OK status gives false.
                controller.getEndlessAdapter().setHasError(status == null || isErrorStatus(status));
            }
            // Checked in order: denied access is silent, and a missing folder goes to the data
            // manager. A null or error status, or being offline, shows a snackbar. Only the
            // remaining cases report completion.
            if (status instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
                //do nothing
            } else if (status instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
                controller.getDataManager().folderNotExists();
            } else if (status == null || shouldReportError(status)) {
                String message = controller.getContext().getString(R.string.checknew_completed_with_error);
                ErrorNotifier.from(controller.getContext()).newBuilder()
                        .setCallback(controller.getSnackbarHolder())
                        .setMessage(message)
                        .show();
            } else {
                controller.getCallback().onRefreshHeadersComplete();
            }
        }
    }

    private boolean isImapNotReady(CommandStatus<?> status) {
        return status instanceof MailCommandStatus.IMAP_ACTIVATION_NOT_READY;
    }

    /**
     * Returns the status of the first result whose command is a SyncMailItemsCommand after
     * unwrapping any CommandWrapper, or null if there is none. The command must be an
     * ArbitrableCommand, or the cast fails.
     */
    CommandStatus<?> findCommandStatus(Command command) {
        for (Map.Entry<Command<?, ?>, CommandStatus<?>> e : ((Map<Command<?, ?>, CommandStatus<?>>) (Map) ((ArbitrableCommand) command).getResults())
                .entrySet()) {
            Command cmd = e.getKey();
            if (cmd instanceof CommandWrapper) {
                cmd = ((CommandWrapper) cmd).getCommand();
            }
            if (cmd instanceof SyncMailItemsCommand) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * IMAP not ready turns refreshing on and stops there; any other status turns it off.
     * Unchanged, cancelled or unexecuted loads keep the adapter's current item count, and an OK
     * status takes its count from the loaded data. Other statuses show the error view when online
     * and the empty view when offline.
     */
    public void applyStatus(CommandStatus<?> status) {
        boolean imapNotReady = isImapNotReady(status);
        controller.getMailsDecor().setRefreshing(imapNotReady);
        if (!imapNotReady) {
            if (status instanceof CommandStatus.NOT_MODIFIED
                    || status instanceof CommandStatus.CANCELLED
                    || status instanceof CommandStatus.NOT_EXECUTED) {
                setLoadedCount(getMailsAdapter().getItemCount());
                controller.getMailsDecor().showContent();
            } else if (CommandStatusUtils.statusOK(status)) {
                applyStatusData(status);
                controller.getMailsDecor().showContent();
            } else {
                if (isNetworkAvailable()) {
                    controller.getMailsDecor().showError();
                } else {
                    controller.getMailsDecor().showEmpty();
                }
            }
        }
    }

    /**
     * True for any status while offline; online only for ERROR or ERROR_RETRY_LIMIT_EXCEEDED.
     */
    public boolean shouldReportError(CommandStatus<?> status) {
        return !isNetworkAvailable() || isErrorStatus(status);
    }

    private boolean isNetworkAvailable() {
        return NetworkUtils.isAvailable(controller.getContext());
    }

    private boolean isErrorStatus(CommandStatus<?> status) {
        return status instanceof CommandStatus.ERROR || status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED;
    }

    /**
     * Stops the refresh indicator as a side effect and never asks to cancel.
     */
    @Override
    public boolean isCancelledByReceiver() {
        controller.stopRefresh();
        return false;
    }

    @Override
    public void onAccessStarted() {
        controller.getHeadersAccessor().start();
    }

    /**
     * A refresh that ended in error is handled as a loaded one: its status decides what the list
     * and the error message show.
     */
    public void onEventError(Command command) {
        onEventLoaded(command);
    }

    /**
     * The folder on screen is closed: the refresh stops and its mails leave the list.
     */
    @Override
    public HeadersEvent.AccessHandler getAccessHandler() {
        return new HeadersEvent.AccessHandler() {
            @Override
            public void onAccessDenied() {
                controller.stopRefresh();
                getMailsAdapter().clearItems();
            }
        };
    }

    @Override
    public void onCommandReceived(Command command) {
        // nothing just override base
    }

    @Override
    public void onHeadersLoaded(List<T> items) {
        controller.getCallback().onUpdateHeadersComplete(items);
    }

    @Override
    public void onCountLoaded(long count) {
        addLoadedCount(count);
    }

    @Override
    public BaseMailMessagesAdapter<T, ?> getMailsAdapter() {
        return controller.getMailsAdapter();
    }

    @Override
    public MailsRecyclerAdapter getEndlessAdapter() {
        return controller.getEndlessAdapter();
    }

    private void addLoadedCount(long count) {
        // The count is the folder's whole counter, so it replaces the previous one and the
        // meta-thread rows are counted once, for example 20 plus 2 meta threads gives 22.
        controller.getMailsDecor().setCount(count + getMetaThreadCount());
    }

    /**
     * Same sum as addLoadedCount; for example 30 adapter items with 2 meta threads give 32.
     */
    private void setLoadedCount(long count) {
        controller.getMailsDecor().setCount(count + getMetaThreadCount());
    }


    private int getMetaThreadCount() {
        return controller.getMetaThreadsAdapter().getItemCount();
    }

    protected void applyStatusData(CommandStatus<?> status) {
        // Cast assumes an OK status carries a LoadMailsResult; the count is the number of items it
        // loaded.
        BaseLoadMailsCommand.LoadMailsResult result = (BaseLoadMailsCommand.LoadMailsResult) status.getData();
        setLoadedCount(result.getItems().size());
    }
}
