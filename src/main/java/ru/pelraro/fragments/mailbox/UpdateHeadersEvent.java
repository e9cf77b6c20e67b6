/*
 * Reads a container's cached mail headers up to a limit, reports the container's total count, and
 * passes the headers to the receiver only when a hash comparison says they changed. Hashes of the
 * mail list and of the cached meta threads live in an optional HashStorage; when there is none,
 * every load counts as a change. If the adapter was empty before the load and headers arrived, the
 * composite adapter's listeners are told to start. On cancellation an attached screen is restarted
 * in a fresh task unless a folder access is pending.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.datastructures.HashStorage;

@LogConfig(logTag = "UpdateHeadersEvent", logLevel = Level.D)
public class UpdateHeadersEvent<T extends MailItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, UpdateHeadersEvent.UpdateHeadersReceiver<T>> {

    private static final long serialVersionUID = -7807093489994218765L;
    private static final transient Log LOG = Log.getLog(UpdateHeadersEvent.class);

    /**
     * Upper bound on the number of headers read from the cache in getMailHeaders.
     */
    private final int mLimit;
    @Nullable
    private HashStorage<MailListHash> mHashStorage;

    protected UpdateHeadersEvent(HeadersFragment<UpdateHeadersEvent.UpdateHeadersReceiver<T>> fragment,
                                 EntityManagerFactory<T, ID> entityManagerFactory,
                                 ID containerId,
                                 int limit) {
        super(fragment, entityManagerFactory, containerId);
        mLimit = limit;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        List<T> mailHeaders = getMailHeaders(accessCallBackHolder);
        UpdateHeadersReceiver<T> updateHeadersReceiver = getReceiverOrThrow();
        updateHeadersReceiver.onCountLoaded(countHeaders(accessCallBackHolder));
        // Read before onHeadersLoaded, so it shows the adapter's size before this load. Example: 0
        // items before and 5 headers loaded leads to notifyAdapter.
        int itemCount = updateHeadersReceiver.getMailsAdapter().getItemCount();
        if (hasHeadersChanged(mailHeaders)) {
            updateHeadersReceiver.onHeadersLoaded(mailHeaders);
        }
        if (itemCount == 0 && mailHeaders.size() > 0) {
            notifyAdapter(updateHeadersReceiver);
        }
        LOG.d("UpdateHeadersEvent setMailMessages in adapter, headers.size() = " + mailHeaders.size());
        onEventComplete();
    }

    void setHashStorage(@Nullable HashStorage<MailListHash> hashStorage) {
        mHashStorage = hashStorage;
    }

    private void notifyAdapter(UpdateHeadersReceiver<T> updateHeadersReceiver) {
        AbstractCompositeAdapter adapter = (AbstractCompositeAdapter) updateHeadersReceiver.getEndlessAdapter().getWrappedAdapter();
        AdapterListeners adapterListeners = (AdapterListeners) adapter.getExtra();
        // With no listeners attached as the adapter's extra, nothing is dispatched.
        if (adapterListeners != null) {
            adapterListeners.dispatchStart();
        }
    }

    private boolean hasHeadersChanged(List<T> mailHeaders) {
        // Defaults to true, so without hash storage or a data manager the receiver always gets the
        // headers.
        boolean changed = true;
        CommonDataManager dataManager = getDataManager();
        if (mHashStorage != null && dataManager != null) {
            List<MetaThread> threadsFromCache = dataManager.getMetaThreadManager().getMetaThreadsFromCache();
            int metaThreadHash = threadsFromCache.hashCode();
            int mailsHash = mailHeaders.hashCode();
            // Captured before the puts below, so it describes the storage as it was before this
            // call.
            boolean isInitialized = mHashStorage.isInitialized();

            // The meta thread hash is only stored when the mail hash is unchanged
            if (!mHashStorage.putIfHasNotEqualHash(MailListHash.MAIL, mailsHash)
                    && !mHashStorage.putIfHasNotEqualHash(MailListHash.META_THREAD, metaThreadHash)) {
                changed = false;
            }

            // On a first check where both lists are empty, the method reports no change even
            // though the hashes were just stored.
            if (!isInitialized && mailHeaders.isEmpty() && threadsFromCache.isEmpty()) {
                return false;
            }
        }
        return changed;
    }

    protected List<T> getMailHeaders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // Reads from the cache with the access callback attached, capped at mLimit headers.
        return getFactory().create(getDataManager())
                .getFromCache(getContainerId())
                .withAccessCallBack(accessCallBackHolder)
                .withoutFolderResolveCheck(0L)
                .limit(mLimit)
                .load();
    }

    @Override
    public void onAccessed() {
        UpdateHeadersReceiver<T> receiver = getReceiver();
        if (receiver != null) {
            receiver.onAccessStarted();
        }
    }

    private long countHeaders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        // Counts through refresh rather than getFromCache, so the count is not limited by mLimit.
        return getFactory().create(getDataManager())
                .refresh(getContainerId())
                .withAccessCallBack(accessCallBackHolder)
                .countOf();
    }

    @Override
    public boolean onCancelled() {
        HeadersFragment fragment = getFragment();
        if (fragment != null && fragment.isAdded()) {
            BaseMailActivity activity = (BaseMailActivity) fragment.getActivity();
            // The fresh task is started only when no folder access is pending; either way false is
            // returned.
            if (!activity.hasPendingFolderAccess()) {
                Intent intent = new Intent(activity, ClearTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
        return false;
    }

    /**
     * Receives the total count first, then the headers only if they changed, and onAccessStarted
     * when access begins.
     */
    public interface UpdateHeadersReceiver<T extends MailItem<?>> extends HeadersEvent.HeadersReceiver<T> {
        void onCountLoaded(long count);
        void onHeadersLoaded(List<T> list);
        void onAccessStarted();
    }
}
