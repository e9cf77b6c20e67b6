package ru.pelraro.mailbox.content.folders;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Collections;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.adapter.ThreadHeaderAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.HeadersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.RefreshableHeadersAccessor;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.mailbox.AdapterGroup;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.ThreadListCallback;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ThreadMessagesManagerFactory;

/**
 * The list of one thread's mails: the thread's header row first, then its mails, which the headers
 * accessor loads by the thread id.
 */
public class ThreadMessagesController extends BaseMessagesController<MailMessage, RegularMailMessagesAdapter> {

    private final RegularMailMessagesAdapter mAdapter;
    private final ThreadHeaderAdapter mHeaderAdapter;

    public ThreadMessagesController(HeadersFragment headersFragment, SwipeRefreshLayout refreshLayout,
                                    OnRefreshControllerCallback<MailMessage> onRefreshControllerCallback,
                                    LogoutListener logoutListener, EditModeController editModeController,
                                    MailThreadRepresentation thread, SnackbarHost snackbarHost) {
        super(refreshLayout, onRefreshControllerCallback, editModeController,
                createHeadersAccessor(headersFragment, thread.getMailThread().getId()),
                snackbarHost, headersFragment.getActivity());
        final AdapterGroup adapterGroup = new AdapterGroup(logoutListener);
        mAdapter = new RegularMailMessagesAdapter(getContext(), adapterGroup, getHeadersAccessor());
        mHeaderAdapter = new ThreadHeaderAdapter(getContext(), thread);
        // The header row is placed first, before the thread's mails; the wrapper's chains 1 and 2
        // (banners, meta threads) come before it, as the chain of an extra adapter is its index.
        setAdapters(mAdapter, new BannersAdapterWrapper(mAdapter, new BannersAdapter(getContext(), headersFragment.getActivity()),
                getMetaThreadsAdapter(), new BannersAdapterWrapper.AdapterEntry(mHeaderAdapter)));
        adapterGroup.register(Collections.singletonList((ThreadListCallback) mAdapter));
    }

    private static MailboxListener createHeadersAccessor(HeadersFragment headersFragment, String threadId) {
        return new HeadersAccessor<MailMessage>(headersFragment, new ThreadMessagesManagerFactory(), threadId);
    }

    public ThreadHeaderAdapter getHeaderAdapter() {
        return mHeaderAdapter;
    }

    /**
     * Shown, the list loads the thread's stored mails and syncs them with the server once, as a
     * folder's list does when it is shown.
     */
    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        ((RefreshableHeadersAccessor) getHeadersAccessor()).reloadHeaders();
        getHeadersAccessor().onLoadFinished();
    }

    @Override
    public String getMailItemClickName() {
        return "MailClick";
    }

    @Override
    public RegularMailMessagesAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailMessage item) {
        return new MailViewFragment.MailMessageHeaderInfo(item);
    }
}
