/*
 * Loads the next page of message headers for one container and delivers the result to the headers
 * screen. access builds an entity manager from the factory and asks it for items after mPosition,
 * capped at mLimit, tagged with the request initiator and reporting back to this event. onComplete
 * then hands the finished command to the fragment's receiver before passing the end of the
 * requested page to updateOnAsyncComplete.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GetMoreHeadersEvent", logLevel = Level.D)
public class GetMoreHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, GetMoreHeadersEvent.GetMoreReceiver<T>> {

    /**
     * Fixed so that serialized instances of this event keep a stable identity.
     */
    private static final long serialVersionUID = 3519445000481249981L;
    private final static Log LOG = Log.getLog(GetMoreHeadersEvent.class);
    private final RequestInitiator requestInitiator;
    private final int mPosition;
    private final int mLimit;

    public GetMoreHeadersEvent(HeadersFragment<GetMoreReceiver<T>> fragment, EntityManagerFactory<T, ID> modelFactory, int position, ID containerId, RequestInitiator requestInitiator, int limit) {
        super(fragment, modelFactory, containerId);
        this.requestInitiator = requestInitiator;
        mPosition = position;
        mLimit = limit;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        getFactory()
                .create(getDataManager())
                .getMore(getContainerId(), mPosition)
                .withAccessCallBack(accessCallBackHolder)
                .withCompleteListener(this)
                .requestInitiator(requestInitiator)
                .limit(mLimit)
                .load();
    }

    @Override
    public void onComplete(@NonNull HeadersFragment<GetMoreReceiver<T>> folder, Command command) {
        // The receiver must implement GetMoreReceiver, which adds onCommandReceived to the headers
        // and update-headers callbacks.
        GetMoreReceiver<T> receiver = folder.getHeadersEvent();
        receiver.onCommandReceived(command);
        // The boundary passed on is the requested start plus the page size; for position 40 and
        // limit 20 it is 60.
        updateOnAsyncComplete(command, receiver, mPosition + mLimit);
    }

    public interface GetMoreReceiver<T extends MailItem<?>> extends HeadersEvent.HeadersReceiver<T>, UpdateHeadersEvent.UpdateHeadersReceiver<T> {
        void onCommandReceived(Command command);
    }
}
