/*
 * Builds the headers controller for an ordinary message folder. The base MailItemsController gets
 * the message data factory and a HeadersAccessor for the folder's messages, and then the
 * constructor wires up the adapters. The regular messages adapter is wrapped with banners, the
 * meta threads adapter and a plate adapter in a BannersAdapterWrapper. One AdapterGroup links the
 * messages adapter and the meta threads adapter, so both take part in the group's
 * ThreadListCallback handling and in meta thread selection. The rest maps list items to header
 * info and the click name.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Arrays;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.ContentHost;
import ru.pelraro.fragments.adapter.MessageSortKeyFactory;
import ru.pelraro.fragments.adapter.PlateAdapter;
import ru.pelraro.fragments.adapter.PlateValueFactory;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.HeadersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxDataFactory;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.mailbox.AdapterGroup;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.ThreadListCallback;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;

public class OrdinaryFolderController extends MailItemsController<MailMessage> {

    private PlateAdapter mPlateAdapter;
    private final RegularMailMessagesAdapter mAdapter;

    public OrdinaryFolderController(FragmentActivity activity, HeadersFragment headersFragment, SwipeRefreshLayout refreshLayout,
                                    LogoutListener logoutListener, OnRefreshControllerCallback<MailMessage> onRefreshControllerCallback,
                                    EditModeController editModeController,
                                    MailBoxFolder selectedFolder, SnackbarHost snackbarHost, Activity bannersActivity) {
        // createHeadersAccessor is static because it runs inside the super call, before any
        // instance field exists.
        super(refreshLayout, onRefreshControllerCallback,
                MailboxDataFactory.forMessages(), editModeController, createHeadersAccessor(headersFragment, selectedFolder.getId()),
                snackbarHost, activity);
        // The group carries the logout listener and is passed both to the messages adapter and,
        // below, as the meta threads selection listener.
        final AdapterGroup adapterGroup = new AdapterGroup(logoutListener);
        mAdapter = new RegularMailMessagesAdapter(getContext(), adapterGroup, getHeadersAccessor());
        // mAdapter must be assigned before this call, and the call also sets mPlateAdapter as a
        // side effect.
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, activity, selectedFolder.getId(), bannersActivity));
        getMetaThreadsAdapter().setSelectionListener(adapterGroup);
        // Both adapters are registered as ThreadListCallbacks in the same group.
        adapterGroup.register(Arrays.asList((ThreadListCallback)mAdapter, getMetaThreadsAdapter()));
    }

    private static MailboxListener createHeadersAccessor(HeadersFragment headersFragment, Long id) {
        return new HeadersAccessor<MailMessage>(headersFragment, new MessagesManagerFactory(), id);
    }

    private BannersAdapterWrapper createBannersAdapterWrapper(
            final RegularMailMessagesAdapter ordinaryAdapter,
            FragmentActivity activity,
            long selectedFolderId, Activity bannersActivity) {
        mPlateAdapter = new PlateAdapter(activity);
        final BannersAdapterWrapper.AdapterEntry plateAdapterDecorator =
                new BannersAdapterWrapper.AdapterEntry(mPlateAdapter);
        // The plate entry is positioned through a ContentHost built with zero for both arguments.
        plateAdapterDecorator.setStrategy(new ContentHost(0, 0));
        // Outbox folders order plates by MessageSortKeyFactory; every other folder uses the plain
        // PlateValueFactory.
        PlateValueFactory plateValueFactory = MailBoxFolder.isOutbox(selectedFolderId) ? new MessageSortKeyFactory() : new PlateValueFactory();

        final BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(ordinaryAdapter,
                new BannersAdapter(getContext(), bannersActivity), getMetaThreadsAdapter(),
                plateValueFactory, plateAdapterDecorator);
        // The plate adapter listens for reset and data events only when the wrapper exposes an
        // extra; otherwise it gets none.
        if(bannersAdapterWrapper.getExtra() != null) {
            bannersAdapterWrapper.getExtra().addResetListener(mPlateAdapter);
            bannersAdapterWrapper.getExtra().addDataListener(mPlateAdapter);
        }
        return bannersAdapterWrapper;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // After the base class applies the controller, the headers accessor is told its load
        // finished.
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
        // Each message becomes its own MailMessageHeaderInfo.
        return new MailViewFragment.MailMessageHeaderInfo(item);
    }
}
