package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailsRecyclerAdapter;
import ru.pelraro.fragments.adapter.TypedMailMessagesAdapter;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;
import ru.pelraro.fragments.adapter.metathreads.ThreadActionListener;
import ru.pelraro.fragments.mailbox.ControllerHeadersRefreshHandler;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadsPosition;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.PanelHost;

/**
 * Drives one mail list: its adapters (the rows, the meta thread rows and the composite around them
 * that the list shows), the loading of its headers and the pull-to-refresh indicator. The headers
 * events report to the controller's receiver, which updates the list and tells the callback.
 */
public abstract class BaseMessagesController<T extends MailItem<?>, A extends BaseMailMessagesAdapter<T, ?>>
        implements ThreadActionListener {

    /**
     * Told how a refresh of the list's headers goes.
     */
    public interface OnRefreshControllerCallback<T extends MailItem<?>> {

        void onRefreshHeadersStarted();

        void onRefreshHeadersComplete();

        void onUpdateMetaThreads();

        void onUpdateHeadersComplete(List<T> headers);
    }

    private final FragmentActivity mActivity;
    private final SwipeRefreshLayout mRefreshLayout;
    private final OnRefreshControllerCallback<T> mCallback;
    private final EditModeController mEditModeController;
    private final MailboxListener mHeadersAccessor;
    private final SnackbarHost mSnackbarHost;
    private final MailsDecor mMailsDecor;
    private final MetaThreadsAdapter mMetaThreadsAdapter;
    private final ControllerHeadersRefreshHandler<T> mReceiver;
    private MailsRecyclerAdapter<AbstractCompositeAdapter<?>> mEndlessAdapter;

    protected BaseMessagesController(SwipeRefreshLayout refreshLayout, OnRefreshControllerCallback<T> callback,
                                     EditModeController editModeController, MailboxListener headersAccessor,
                                     SnackbarHost snackbarHost, FragmentActivity activity) {
        mActivity = activity;
        mRefreshLayout = refreshLayout;
        mCallback = callback;
        mEditModeController = editModeController;
        mHeadersAccessor = headersAccessor;
        mSnackbarHost = snackbarHost;
        mMailsDecor = new MailsDecor(refreshLayout);
        mMetaThreadsAdapter = new MetaThreadsAdapter(activity, this);
        mReceiver = new ControllerHeadersRefreshHandler<>(this);
    }

    /**
     * Shows the rows through the composite adapter in the list that the refresh layout holds.
     */
    protected void setAdapters(A mailsAdapter, AbstractCompositeAdapter<?> compositeAdapter) {
        mEndlessAdapter = new MailsRecyclerAdapter<AbstractCompositeAdapter<?>>(compositeAdapter);
        RecyclerView list = (RecyclerView) mRefreshLayout.findViewById(R.id.recycler_view);
        if (list != null) {
            list.setAdapter(mEndlessAdapter);
            list.removeOnScrollListener(mPagingListener);
            list.addOnScrollListener(mPagingListener);
        }
    }

    /**
     * Tells the headers accessor the last row shown as the list scrolls, so that it loads the next
     * page before the end is reached.
     */
    private final RecyclerView.OnScrollListener mPagingListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView.getLayoutManager() instanceof android.support.v7.widget.LinearLayoutManager) {
                int last = ((android.support.v7.widget.LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                if (last != RecyclerView.NO_POSITION) {
                    mHeadersAccessor.onPageChanged(last);
                }
            }
        }
    };

    public Context getContext() {
        return mActivity;
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    public OnRefreshControllerCallback<T> getCallback() {
        return mCallback;
    }

    public EditModeController getEditModeController() {
        return mEditModeController;
    }

    public MailboxListener getHeadersAccessor() {
        return mHeadersAccessor;
    }

    public SnackbarHost getSnackbarHolder() {
        return mSnackbarHost;
    }

    public MailsDecor getMailsDecor() {
        return mMailsDecor;
    }

    public MetaThreadsAdapter getMetaThreadsAdapter() {
        return mMetaThreadsAdapter;
    }

    public MailsRecyclerAdapter<AbstractCompositeAdapter<?>> getEndlessAdapter() {
        return mEndlessAdapter;
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(mActivity);
    }

    /**
     * What the headers events of this list report to.
     */
    public HeadersEvent.HeadersReceiver<T> getReceiver() {
        return mReceiver;
    }

    public abstract A getMailsAdapter();

    public abstract MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(T item);

    /**
     * The name item clicks of this list are counted under.
     */
    public abstract String getMailItemClickName();

    /**
     * Called once the fragment shows this controller's list.
     */
    public void onControllerApplied() {
        mMailsDecor.showContent();
    }

    public void startRefresh() {
        mCallback.onRefreshHeadersStarted();
        mRefreshLayout.setRefreshing(true);
    }

    public void stopRefresh() {
        mRefreshLayout.setRefreshing(false);
    }

    public void destroy() {
        stopRefresh();
        RecyclerView list = (RecyclerView) mRefreshLayout.findViewById(R.id.recycler_view);
        if (list != null) {
            list.removeOnScrollListener(mPagingListener);
        }
        if (list != null && list.getAdapter() == mEndlessAdapter) {
            list.setAdapter(null);
        }
        if (getMailsAdapter() instanceof TypedMailMessagesAdapter) {
            ((TypedMailMessagesAdapter<?, ?>) getMailsAdapter()).stopObserving();
        }
    }

    /**
     * Places the account's stored meta threads among the headers shown and hands them to the meta
     * thread rows of the list; the server gathers them in the inbox, so other folders show none,
     * nor does the inbox of an account with meta threads off (the rows shown before go).
     */
    public void updateMetaThreads(List<T> headers) {
        MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
        if (!MailBoxFolder.isIncoming(getDataManager().getCurrentFolderId()) || profile == null) {
            return;
        }
        if (!ThreadPreferenceActivity.isMetaThreadsEnabledForProfile(mActivity, profile)) {
            if (mMetaThreadsAdapter.getItemCount() > 0) {
                showMetaThreads(new MetaThreadsPosition(Collections.<MetaThread>emptyList(), Collections.<Integer>emptyList(), 0));
            }
            return;
        }
        getDataManager().getMetaThreadManager().locateMetaThreads(new ArrayList<MailItem<?>>(headers))
                .observe(MainThreadProvider.getMainThread(), new CommandFuture.CommandCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        Object data = result instanceof CommandStatus.OK ? ((CommandStatus.OK<?>) result).getData() : null;
                        if (data instanceof MetaThreadsPosition) {
                            showMetaThreads((MetaThreadsPosition) data);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    private void showMetaThreads(MetaThreadsPosition position) {
        if (mEndlessAdapter != null && mEndlessAdapter.getWrappedAdapter().getExtra() instanceof AdapterListeners) {
            ((AdapterListeners) mEndlessAdapter.getWrappedAdapter().getExtra()).dispatchThreads(
                    position.getMetaThreads(), new ArrayList<>(position.getPositions()), position.getItemsCount());
            mEndlessAdapter.notifyDataSetChanged();
            mCallback.onUpdateMetaThreads();
        }
    }

    /**
     * A meta thread row opens its folder.
     */
    @Override
    public void onClick(MetaThread thread) {
        if (mActivity instanceof PanelHost) {
            ((PanelHost) mActivity).onFolderSelected(thread.getFolderId());
        }
    }

    @Override
    public void onMoveToBin(MetaThread thread) {
        mEditModeController.requestMoveToTrash(Collections.singletonList(thread));
    }

    @Override
    public void onMarkRead(MetaThread thread) {
        mEditModeController.markThreads(MarkOperation.UNREAD_UNSET, Collections.singletonList(thread));
    }

    /**
     * While a row's quick actions are open, a pull on the list does not refresh it.
     */
    @Override
    public void onActionsOpened(MetaThread thread) {
        mRefreshLayout.setEnabled(false);
    }

    @Override
    public void onActionsClosed(MetaThread thread) {
        mRefreshLayout.setEnabled(true);
    }
}
