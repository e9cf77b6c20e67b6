/*
 * Builds the headers controller for a folder shown as threads. The base MailItemsController gets
 * the thread data factory and a HeadersAccessor backed by ThreadsManagerFactory. The constructor
 * then wraps a ThreadsAdapter, a banners adapter, the meta threads adapter and a plate adapter in
 * one BannersAdapterWrapper. The activity, context source and banner host all come from the
 * headers fragment. Unlike the message controller, it passes an AdapterConfig that identifies each
 * thread row by its last message id, and it has no outbox-specific plate ordering.
 */
package ru.pelraro.mailbox.content.folders;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Arrays;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.ContentHost;
import ru.pelraro.fragments.adapter.PlateAdapter;
import ru.pelraro.fragments.adapter.AdapterPositionsBase;
import ru.pelraro.fragments.adapter.ThreadsAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.HeadersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxDataFactory;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.mailbox.AdapterGroup;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.ThreadListCallback;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.ThreadsManagerFactory;

public class ThreadsController extends MailItemsController<MailThreadRepresentation> {

    private final ThreadsAdapter mAdapter;
    private PlateAdapter mPlateAdapter;

    public ThreadsController(HeadersFragment headersFragment, SwipeRefreshLayout refreshLayout,
                             LogoutListener logoutListener, OnRefreshControllerCallback<MailThreadRepresentation> onRefreshControllerCallback,
                             EditModeController editModeController,
                             MailBoxFolder selectedFolder, SnackbarHost snackbarHost) {
        // createHeadersAccessor is static because it runs as a super argument, before instance
        // fields exist.
        super(refreshLayout, onRefreshControllerCallback,
                MailboxDataFactory.forThreads(), editModeController, createHeadersAccessor(headersFragment, selectedFolder.getId()),
                snackbarHost, headersFragment.getActivity());
        // The group receives the logout listener; it becomes the meta threads selection listener
        // and the registry for both adapters' ThreadListCallback roles.
        final AdapterGroup adapterGroup = new AdapterGroup(logoutListener);
        mAdapter = new ThreadsAdapter(getContext(), adapterGroup, getHeadersAccessor());
        mPlateAdapter = new PlateAdapter(headersFragment.getActivity());
        final BannersAdapterWrapper.AdapterEntry plateAdapterDecorator =
                new BannersAdapterWrapper.AdapterEntry(mPlateAdapter);
        // The plate entry uses a ContentHost built with zero for both arguments, as in the
        // ordinary folder controller.
        plateAdapterDecorator.setStrategy(new ContentHost(0, 0));
        final BannersAdapter bannersAdapter = new BannersAdapter(getContext(), headersFragment.getActivity());
        final BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(mAdapter, getThreadsAdapterDecorator(mAdapter),
                bannersAdapter, getMetaThreadsAdapter(), plateAdapterDecorator);
        // Plate reset and data listeners are attached only when the wrapper has an extra.
        if(bannersAdapterWrapper.getExtra() != null) {
            bannersAdapterWrapper.getExtra().addResetListener(mPlateAdapter);
            bannersAdapterWrapper.getExtra().addDataListener(mPlateAdapter);
        }
        // Adapters are set only after the wrapper and its listeners are fully wired.
        setAdapters(mAdapter, bannersAdapterWrapper);
        getMetaThreadsAdapter().setSelectionListener(adapterGroup);
        adapterGroup.register(Arrays.asList((ThreadListCallback)mAdapter, getMetaThreadsAdapter()));
    }

    private static MailboxListener createHeadersAccessor(HeadersFragment headersFragment, Long folderId) {
        return new HeadersAccessor<MailThreadRepresentation>(headersFragment, new ThreadsManagerFactory(), folderId);
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // The headers accessor is notified after the base class finishes applying the controller.
        getHeadersAccessor().onLoadFinished();
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadClick";
    }

    private AdapterPositionsBase.AdapterConfig<BaseMailMessagesAdapter.ItemHolder<ThreadsAdapter.ThreadHolder, MailThreadRepresentation>, String>
    getThreadsAdapterDecorator(final ThreadsAdapter adapter) {
        // The custom id for a row is the thread's last message id, read from the ThreadsAdapter
        // item at that position. This lets the wrapper identify thread rows by message id instead
        // of by position.
        return new AdapterPositionsBase.AdapterConfig<BaseMailMessagesAdapter.ItemHolder<ThreadsAdapter.ThreadHolder, MailThreadRepresentation>, String>(adapter) {
            @Override
            public String getCustomId(int position) {
                final MailThreadRepresentation threadRepresentation =
                        ((ThreadsAdapter) getAdapter()).getItem(position);
                return threadRepresentation.getLastMessageId();
            }
        };
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailThreadRepresentation item) {
        // Each thread representation becomes a ThreadHeaderInfo.
        return new ThreadHeaderInfo(item);
    }

    @Override
    public ThreadsAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
