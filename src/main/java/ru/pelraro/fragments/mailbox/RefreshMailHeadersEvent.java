/*
 * Refreshes the headers of one container from the server and feeds them to a RefreshReceiver.
 * access starts the load with the access callback, the request initiator and the limit, and
 * registers this event as its completion listener. onComplete tells the receiver the command
 * finished; if the event is not empty it updates the count and headers. When the result reports
 * IMAP activation not ready, it then hands over to a polling event with the same parameters. The
 * event counts as cancelled once the receiver is gone or says so.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RefreshMailHeadersEvent")
public class RefreshMailHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, RefreshMailHeadersEvent.RefreshReceiver<T>> {

    private static final Log log = Log.getLog(RefreshMailHeadersEvent.class);

    private static final long serialVersionUID = 8115214941493548206L;
    private final int mLimit;
    private final RequestInitiator requestInitiator;
    private final int mPosition;

    protected RefreshMailHeadersEvent(HeadersFragment<RefreshReceiver<T>> fragment,
                                      EntityManagerFactory<T, ID> factory,
                                      int position, ID containerId,
                                      RequestInitiator requestInitiator, int limit) {
        super(fragment, factory, containerId);
        this.requestInitiator = requestInitiator;
        mLimit = limit;
        mPosition = position;
    }

    RequestInitiator getRequestInitiator() {
        return requestInitiator;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        log.d("access, getFactory() = " + getFactory());
        // Passes 0 to withoutFolderResolveCheck and this event as the completion listener, so
        // onComplete runs when the load ends.
        getFactory().create(getDataManager())
                .refresh(getContainerId())
                .withAccessCallBack(accessCallBackHolder)
                .withCompleteListener(this)
                .withoutFolderResolveCheck(0)
                .requestInitiator(getRequestInitiator())
                .limit(mLimit)
                .load();
    }

    @Override
    public void onComplete(@NonNull HeadersFragment<RefreshReceiver<T>> filter,
                           Command command) {
        // The receiver hears about the finished command even when the event is empty.
        filter.getHeadersEvent().onEventLoaded(command);
        if (!isEmpty()) {
            // Headers are reloaded from the start up to position plus limit, e.g. position 40 and
            // limit 20 reload 60 items.
            updateOnAsyncComplete(command, filter.getHeadersEvent(), mPosition + mLimit);
            startPolling(filter, command);
        }
    }

    private void startPolling(HeadersFragment<RefreshReceiver<T>> filter, Command command) {
        if (isImapNotReady(command)) {
            // A PollingRefreshMailHeaders event with the same container, initiator, position and
            // limit takes over, and this event completes.
            filter.executeAccessEventWithDetach(new PollingRefreshMailHeaders<>(filter, getFactory(), getContainerId(), getRequestInitiator(), mPosition, mLimit), new SingleDetach.True());
            onEventComplete();
        }
    }

    private boolean isImapNotReady(Command command) {
        // Goes through getResult, so for an arbitrated command the sync command's status is
        // checked.
        Object result = getResult(command);
        return result instanceof MailCommandStatus.IMAP_ACTIVATION_NOT_READY;
    }

    @Override
    public boolean onCancelled() {
        @SuppressWarnings("unchecked")
        RefreshReceiver<T> receiver = getReceiver();
        // A missing receiver is treated as cancelled.
        return receiver == null || receiver.isCancelledByReceiver();
    }

    protected int getLimit() {
        return mLimit;
    }

    protected int getPosition() {
        return mPosition;
    }

    /**
     * A receiver gets header and update callbacks plus onEventLoaded after each command, and
     * answers whether it has cancelled the refresh.
     */
    public interface RefreshReceiver<T extends MailItem<?>> extends HeadersEvent.HeadersReceiver<T>, UpdateHeadersEvent.UpdateHeadersReceiver<T> {

        void onEventLoaded(Command command);

        boolean isCancelledByReceiver();
    }

}
