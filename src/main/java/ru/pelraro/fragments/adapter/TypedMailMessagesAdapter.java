package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.RefreshableHeadersAccessor;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * A mail list adapter of one kind of mail item: it shows only the items its subclass finds
 * visible, makes their row views, and rebinds its rows while it is observed and the data manager
 * reports a change of the content types of its configuration (their invalidation: its list shows
 * its stored headers again).
 */
public abstract class TypedMailMessagesAdapter<V extends MailItem<?>, H extends ItemViews> extends BaseMailMessagesAdapter<V, H> {

    private final AdapterConfig adapterConfig;
    private int observers;

    public TypedMailMessagesAdapter(Context context, LogoutListener logoutListener, MailboxListener mailboxListener) {
        super(context, logoutListener);
        adapterConfig = createAdapterConfig(mailboxListener);
    }

    protected abstract boolean isMessageVisible(V mailMessage);

    protected abstract H createViewHolder(ViewGroup parent);

    protected abstract AdapterConfig createAdapterConfig(MailboxListener mailboxListener);

    @Override
    protected H createContentHolder(ViewGroup listItemView) {
        return createViewHolder(listItemView);
    }

    @Override
    public void setMailMessages(List<V> mailMessages) {
        List<V> visible = new ArrayList<V>();
        for (V message : mailMessages) {
            if (isMessageVisible(message)) {
                visible.add(message);
            }
        }
        super.setMailMessages(visible);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        if (observers++ == 0) {
            CommonDataManager.from(getContext()).registerObserver(adapterConfig);
        }
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        if (--observers == 0) {
            CommonDataManager.from(getContext()).unregisterObserver(adapterConfig);
        }
    }

    /**
     * The list of this adapter is replaced (its controller destroyed): it follows the data
     * manager's changes no more, so its headers accessor loads nothing into the list that took its
     * place. The composite's position converter observes it for good, so the count of observers
     * never falls to zero.
     */
    public void stopObserving() {
        CommonDataManager.from(getContext()).unregisterObserver(adapterConfig);
    }

    /**
     * Rebinds every row, so their texts and states follow the changed data.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    public V getItem(Comparable<?> id) {
        return findItem(id);
    }

    /**
     * The item at the position; the lists' position converters and sort keys read rows by it.
     */
    public V getItem(int position) {
        return getItemState(position);
    }

    public boolean isAllSelected() {
        return isSelectionActive();
    }

    public int getFlaggedItemsCount() {
        int count = 0;
        for (V item : getSelectedItems()) {
            if (item.isFlagged()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A mark ends the selection it was made on.
     */
    public void onItemsMarked() {
        deselectAll();
    }

    @Override
    public void selectAll() {
        super.selectAll();
        adapterConfig.getMailboxListener().onSelectAll();
    }

    @Override
    public void deselectAll() {
        super.deselectAll();
        adapterConfig.getMailboxListener().onClearSelection();
    }

    /**
     * The content types whose changes this adapter follows: the folders, the list of its items
     * and a single item, with the listener told about "select all" and its end.
     */
    public class AdapterConfig extends ResourceObserver {

        private final MailboxListener mailboxListener;

        public AdapterConfig(MailboxListener mailboxListener, String foldersType, String itemsType, String itemType) {
            super(foldersType, itemsType, itemType);
            this.mailboxListener = mailboxListener;
        }

        public MailboxListener getMailboxListener() {
            return mailboxListener;
        }

        @Override
        public void onChanged() {
            super.onChanged();
            refreshItems();
        }

        /**
         * What the list holds is no longer valid (the background mail sync stored the folder
         * anew): a list whose headers accessor can show its stored headers again lists them again.
         */
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            if (mailboxListener instanceof RefreshableHeadersAccessor) {
                ((RefreshableHeadersAccessor) mailboxListener).reloadHeaders();
            } else {
                refreshItems();
            }
        }
    }
}
