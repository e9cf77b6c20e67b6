/*
 * A headers refresh handler that also drives a messages controller's screen. When headers load it
 * puts their count on the mails decor, lets the super handler run, and then turns swipe refresh
 * back on. When access starts it starts the controller's refresh and tells the decor. After an
 * event command loads or fails, it reloads the headers if that command's status is OK.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

public class ControllerHeadersRefreshHandler<T extends MailItem<?>> extends MailHeadersRefreshHandler<T> {

    private BaseMessagesController<T, ?> controller;

    public ControllerHeadersRefreshHandler(BaseMessagesController<T, ?> controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public void onHeadersLoaded(List<T> headers) {
        controller.getMailsDecor().setMailsCount(headers.size());
        super.onHeadersLoaded(headers);
        controller.getSwipeRefreshLayout().setEnabled(true);
    }

    @Override
    public void onAccessStarted() {
        super.onAccessStarted();
        controller.startRefresh();
        controller.getMailsDecor().onRefreshStarted();
    }

    @Override
    public void onEventLoaded(Command command) {
        super.onEventLoaded(command);
        reloadHeadersIfOk(command);
    }

    @Override
    public void onEventError(Command command) {
        // Unlike onEventLoaded, this does not call the super handler; only the reload check runs.
        reloadHeadersIfOk(command);
    }

    /**
     * The cast needs the controller's headers accessor to be a RefreshableHeadersAccessor, or an
     * OK status throws ClassCastException. A missing status or a status that is not OK leaves the
     * headers as they are.
     */
    private void reloadHeadersIfOk(Command command) {
        CommandStatus<?> status = findCommandStatus(command);
        if (status != null && CommandStatusUtils.statusOK(status)) {
            ((RefreshableHeadersAccessor)controller.getHeadersAccessor()).reloadHeaders();
        }
    }
}
