/*
 * Base for access events that load message headers for a HeadersFragment: it keeps the entity
 * manager factory that subclasses use to build their requests and resolves the fragment's
 * receiver. getReceiver returns null once the fragment is gone, while getReceiverOrThrow raises
 * the exception built by createAccessNullPointerException instead. The nested interfaces define
 * what a receiver must expose: the mail adapter, the endless adapter and a handler for denied
 * access.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import javax.annotation.CheckForNull;

import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailsRecyclerAdapter;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailItem;

public abstract class HeadersEvent<T extends MailItem<?>, ID extends Serializable, V extends HeadersEvent.HeadersReceiver<T>> extends FragmentAccessEvent<HeadersFragment<V>> {

    private static final long serialVersionUID = 6553344752490141205L;
    private EntityManagerFactory<T, ID> mModelFactory;

    protected HeadersEvent(HeadersFragment<V> fragment, EntityManagerFactory<T, ID> modelFactory) {
        super(fragment);
        mModelFactory = modelFactory;
    }

    /**
     * Package-private; subclasses in this package, such as GetMoreHeadersEvent, use it in access
     * to create their requests.
     */
    EntityManagerFactory<T, ID> getFactory() {
        return mModelFactory;
    }

    @CheckForNull
    public V getReceiver() {
        HeadersFragment<V> f = getFragment();
        // The receiver is whatever the fragment's getHeadersEvent returns.
        return f != null ? f.getHeadersEvent() : null;
    }

    public V getReceiverOrThrow() {
        HeadersFragment<V> headersFragment = getFragment();
        if (headersFragment == null) {
            // The method name is passed on so the exception identifies where the fragment was
            // found missing.
            throw createAccessNullPointerException("getReceiverOrThrow()");
        }
        return headersFragment.getHeadersEvent();
    }

    public interface HeadersReceiver<T extends MailItem<?>> {
        BaseMailMessagesAdapter<T, ?> getMailsAdapter();
        MailsRecyclerAdapter<? extends AbstractCompositeAdapter<?>> getEndlessAdapter();

        /**
         * What the receiver does when the folder on screen turns out to be closed to it.
         */
        AccessHandler getAccessHandler();
    }

    public interface AccessHandler {
        void onAccessDenied();
    }
}
