/*
 * Pages one mail view fragment per message header taken from a HeadersPagerAdapter. An extra page
 * is shown for the current header when that header is not in the list, and a trailing pending page
 * appears while more headers are being appended. headerIndex marks where that extra header is
 * inserted; pages at or after it map back to list positions shifted by one. Fragments destroyed
 * during a pager update are collected and removed in one transaction when the update finishes, and
 * notifyDataSetChanged calls made during an update are held back until then.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.PendingMailViewFragment;
import ru.pelraro.fragments.mailbox.PermissionFragment;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "EndlessViewPagerAdapter")
public class EndlessViewPagerAdapter extends FragmentPagerAdapter {

    private static final Log LOG = Log.getLog(EndlessViewPagerAdapter.class);

    /**
     * Kept to remove queued fragments and to look fragments up by tag.
     */
    private final FragmentManager fragmentManager;
    private final PositionTracker positionTracker;
    private final HeadersPagerAdapter<RegularMailMessagesAdapter> headersAdapter;
    /**
     * True from startUpdate until removePendingFragments finishes; while it is set, notifications
     * are held back.
     */
    private boolean inUpdate;
    /**
     * A LinkedHashSet keeps destroy order and ignores a fragment that is destroyed twice.
     */
    private final Set<Fragment> fragmentsToRemove = new LinkedHashSet<Fragment>();
    private boolean hasPendingNotify;

    /**
     * Counts registered DataSetObservers. The headers adapter is observed only while this count is
     * above zero.
     */
    private int observerCount = 0;

    @Nullable
    private MailViewFragment.HeaderInfo<?> headerInfo;

    /**
     * -1 means the current header is in the list, or there is none, so no extra page exists;
     * otherwise it is that page's position.
     */
    private int headerIndex = 0;

    /**
     * headerIndex is recomputed before notifying, so getCount already includes or leaves out the
     * extra page.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            headerIndex = computeHeaderIndex();
            notifyDataSetChanged();
        }
    };

    /**
     * Uses the same tag format as FragmentPagerAdapter, so removeFromDestroyList finds the
     * fragment that super.instantiateItem added.
     */
    public String makeFragmentTag(int viewPagerId, long id) {
        return "android:switcher:" + viewPagerId + ":" + id;
    }

    public EndlessViewPagerAdapter(Context context, FragmentManager fragmentManager, MailViewFragment.HeaderInfo<?> headerInfo,
                                   MailboxListener mailboxListener) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        final RegularMailMessagesAdapter adapter = new RegularMailMessagesAdapter(
                context, null, mailboxListener);
        // The wrapper gets no banner or meta-thread adapters, so it lists only messages.
        headersAdapter = new HeadersPagerAdapter<>(context, new BannersAdapterWrapper(adapter), mailboxListener, adapter);
        positionTracker = new HeadersPositionTracker(headersAdapter, adapter);
        this.headerInfo = headerInfo;
        // This must run after headersAdapter is set, because computeHeaderIndex reads it.
        headerIndex = computeHeaderIndex();
    }

    /**
     * Notifies only if the extra page moves. For example, switching between two headers that are
     * both in the list keeps -1 and sends no notification.
     */
    public void setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
        this.headerInfo = headerInfo;
        final int oldIndex = headerIndex;
        headerIndex = computeHeaderIndex();
        if (oldIndex != headerIndex) {
            notifyDataSetChanged();
        }
    }

    /**
     * Valid positions are 0 up to getHeadersCount() - 1. The page at headerIndex returns
     * headerInfo; other pages read the list through toHeaderPosition.
     */
    public MailViewFragment.HeaderInfo<?> getHeaderInfo(int position) {
        if (position >= getHeadersCount() || position < 0) {
            throw new IllegalArgumentException("Check that 0<=position position < getHeadersCount(), position = " + position
                    + ", isKeepOnAppending = " + headersAdapter.isKeepOnAppending()
                    + ", count = " + getCount()
                    + ", getCurrentHeaderIndex: " + headerIndex
                    + ", getCurrentHeaderPosition: " + getCurrentHeaderPosition());
        }
        final MailViewFragment.HeaderInfo<?> result;
        if (headerIndex == position && headerInfo != null) {
            result = headerInfo;
        } else {
            final int correctedPosition = toHeaderPosition(position);
            result = new MailViewFragment.MailMessageHeaderInfo(headersAdapter.getAdapter().getItemState(correctedPosition));
        }
        return result;
    }

    public int getHeadersCount() {
        final int headers = getCount();
        return headersAdapter.isKeepOnAppending() ? headers - 1 : headers;
    }

    /**
     * Returns -1 when there is no current header or its id matches no page.
     */
    public int getCurrentHeaderPosition() {
        return indexOfMailMessage(getCurrentMailMessageId());
    }

    @Nullable
    public String getCurrentMailMessageId() {
        return headerInfo == null ? null : headerInfo.getMailMessageId();
    }

    /**
     * A linear scan that builds a HeaderInfo for every page until the ids match.
     */
    public int indexOfMailMessage(String mailMessageId) {
        int result = -1;
        for (int i = 0; i < getHeadersCount(); i++) {
            if (getHeaderInfo(i).getMailMessageId().equals(mailMessageId)) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        // The tracker receives the list position, not the pager position.
        positionTracker.setPosition(toHeaderPosition(position));
        final PermissionFragment item;
        if (headersAdapter.isKeepOnAppending() && isPendingPosition(position)) {
            LOG.d("getItem, position = " + position + " PendingMailViewFragment");
            item = new PendingMailViewFragment();
        } else {
            LOG.d("getItem, position = " + position);
            item = MailViewFragment.newInstance(getHeaderInfo(position));
        }
        return item;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        LOG.d("setPrimaryItem");
        final int headerPosition = toHeaderPosition(position);
        positionTracker.setPosition(headerPosition);
        // Only a resumed MailViewFragment is told that its content height is ready.
        if (object instanceof MailViewFragment) {
            if (((MailViewFragment) object).isResumed()) {
                ((MailViewFragment) object).onContentHeightReady();
            }
        }
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        LOG.d("setPrimaryItem");
    }

    /**
     * With keepOnAppending, the last page is the pending one.
     */
    private boolean isPendingPosition(int position) {
        return position == getCount() - 1;
    }

    /**
     * For example, with headerIndex 2, positions 0 and 1 stay the same and position 3 becomes 2.
     * With -1, positions pass through unchanged.
     */
    public int toHeaderPosition(int position) {
        return headerIndex != -1 && position >= headerIndex ? position - 1: position;
    }

    /**
     * Returns -1 if there is no header or the header is in the list. Returns 0 if the list is
     * empty or has one item while appending. Otherwise it returns the binarySearch insertion
     * point: a result of -4 gives 3.
     */
    private int computeHeaderIndex() {
        int headerIndex = -1;
        if (headerInfo != null) {
            if (headersAdapter.getItemCount() == 0 || headersAdapter.getItemCount() == 1 && headersAdapter.isKeepOnAppending()) {
                headerIndex = 0;
            } else {
                final List<MailMessage> items = headersAdapter.getAdapter().getMailItems();
                final int insertionPoint = findHeaderIndex(items, headerInfo);
                final boolean headerWasFound = insertionPoint >= 0;
                headerIndex = headerWasFound ? -1 : -1 - insertionPoint;
            }
        }
        return headerIndex;
    }

    /**
     * Searches for a probe message carrying only the header's id. This is valid only if the items
     * are sorted by MailMessage's natural order, as Collections.binarySearch requires.
     */
    public static int findHeaderIndex(List<MailMessage> items, MailViewFragment.HeaderInfo<?> info) {
        final MailMessage mailMessage = new MailMessage();
        mailMessage.setId(info.getMailMessageId());
        mailMessage.setMetaData("{from GETHEADERINDEX}"
                + ",server_id = " + mailMessage.getId()
                + "; db_id = " + mailMessage.getGeneratedId()
                + ";");
        return Collections.binarySearch(items, mailMessage);
    }

    /**
     * Pending pages always return POSITION_NONE, so the pager recreates them. Every other object
     * is treated as a MailViewFragment and found by its message id; it gets POSITION_NONE once
     * that id is gone.
     */
    @Override
    public int getItemPosition(Object object) {
        int position = POSITION_NONE;
        if (!(object instanceof PendingMailViewFragment)) {
            final int index = indexOfMailMessage(((MailViewFragment) object).getHeaderInfo().getMailMessageId());
            if (index != -1) {
                position = index;
            }
        }
        return position;
    }

    @Override
    public int getCount() {
        final int plusPendingFragment = headerIndex == -1 ? 0 : 1;
        return headersAdapter.getItemCount() + plusPendingFragment;
    }

    @Override
    public long getItemId(int position) {
        LOG.d("getItemId, position" + position);
        // The pending page always gets -2. Other pages use the hash of the message id, so a page
        // keeps its fragment tag when its position shifts.
        return headersAdapter.isKeepOnAppending() && isPendingPosition(position) ? -2
                : getHeaderInfo(position).getMailMessageId().hashCode();
    }

    public HeadersPagerAdapter<RegularMailMessagesAdapter> getHeadersAdapter() {
        return headersAdapter;
    }

    public void refreshCurrentHeader() {
        getHeadersAdapter().getAdapter().refreshItems();
    }

    public void clearHeaders() {
        headersAdapter.reset();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The flag is set before super runs, so any notification during the update is held back.
        inUpdate = true;
        super.startUpdate(container);
    }

    @Override
    public void startUpdate(View container) {
        inUpdate = true;
        super.startUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // super detaches the fragment; it is removed from the manager when the update finishes.
        trackDestroyed((Fragment) object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);
        trackDestroyed((Fragment) object);
    }

    private void trackDestroyed(Fragment object) {
        LOG.d("destroyItem, object = " + object);
        fragmentsToRemove.add(object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        removePendingFragments();
    }

    @Override
    public void finishUpdate(View container) {
        super.finishUpdate(container);
        removePendingFragments();
    }

    /**
     * Nothing happens once the manager is destroyed. commitAllowingStateLoss lets the removal go
     * through after state is saved, and executePendingTransactions applies it before the held-back
     * notification is sent.
     */
    private void removePendingFragments() {
        if (!fragmentManager.isDestroyed()) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment f : fragmentsToRemove) {
                transaction.remove(f);
                LOG.d("finishUpdate, remove fragment from fragment manager, fragment = " + f);
            }
            fragmentsToRemove.clear();
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            inUpdate = false;
            if (hasPendingNotify) {
                hasPendingNotify = false;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object item = super.instantiateItem(container, position);
        // A page destroyed and recreated in the same update keeps its fragment, because the
        // fragment is taken off the removal queue.
        removeFromDestroyList(container, position);
        return item;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        final Object item = super.instantiateItem(container, position);
        removeFromDestroyList(container, position);
        return item;
    }

    private void removeFromDestroyList(View container, int position) {
        final String name = makeFragmentTag(container.getId(), getItemId(position));
        final Fragment object = fragmentManager.findFragmentByTag(name);
        if (object != null) {
            LOG.d("deleteFromDestroyList, object = " + object);
            fragmentsToRemove.remove(object);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        LOG.d("notifyDataSetChanged, count = " + getCount());
        // The call is recorded and replayed by removePendingFragments after the transaction.
        if (inUpdate) {
            hasPendingNotify = true;
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // The headers adapter is observed from the first registered observer onward.
        if (observerCount == 0) {
            headersAdapter.registerAdapterDataObserver(dataObserver);
        }
        observerCount++;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        observerCount--;
        // Observation of the headers adapter stops when the last observer is removed.
        if (observerCount == 0) {
            headersAdapter.unregisterAdapterDataObserver(dataObserver);
        }
    }
}
