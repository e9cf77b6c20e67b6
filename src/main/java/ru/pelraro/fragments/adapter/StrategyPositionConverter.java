/*
 * Builds one flat, ordered list of ListItem entries from a root adapter and any number of extra
 * adapters, each entry tagged by a list index, and serves that list to RecyclerView observers
 * through ItemSource. A PruningItem with list index 0 watches the root adapter. Each adapter added
 * through addStrategy gets an ImmediateItem or a MergingItem, whose PositionStrategy decides at
 * which indexes its items are inserted. When a watched adapter changes, its observer updates the
 * shared items list in place and then notifies the registered listeners; it does this either by
 * merging through ContentMerger or by removing and rebuilding its own entries. Strategy observers
 * sit in a TreeSet ordered by compareWith, which fixes the order of rebuilds, and release detaches
 * every observer from its adapter.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "StrategyPositionConverter", logLevel = Level.D)
public class StrategyPositionConverter implements ItemSource {

    public static final Log LOG = Log.getLog(StrategyPositionConverter.class);
    /**
     * Strategy observers, iterated in compareWith order. Observers without a strategy come first,
     * then those whose strategy does not need refresh, then those that do, each group from the
     * highest list index down. add rejects an observer equal to one already held, and addStrategy
     * relies on that to avoid registering twice.
     */
    private final SortedSet<ObservedItem> observers = new TreeSet<>();
    /**
     * The merged list shared by all observers. Each entry carries its source list index and its
     * position in that source adapter.
     */
    private final List<ListItem<? extends Comparable>> items = new ArrayList<>();
    /**
     * RecyclerView observers told about changes to the merged list. They are separate from the
     * ObservedItems that watch the source adapters.
     */
    private final List<RecyclerView.AdapterDataObserver> listeners = new ArrayList<>();
    private final PlateValueFactory factory;
    private final ObservedItem rootItem;
    private final Comparator<ListItem<? extends Comparable>> ascending = new AscendingComparator();
    private final Comparator<ListItem<? extends Comparable>> descending = new DescendingComparator();

    /**
     * The root adapter always takes list index 0. It is registered and copied into items at once,
     * so getCount reflects it before any strategy is added.
     */
    public StrategyPositionConverter(DelegatingAdapter<? extends DataItem, ? extends Comparable> root, PlateValueFactory factory) {
        this.factory = factory;
        rootItem = new PruningItem(root, 0);
        rootItem.register();
        addAllItems(rootItem);
    }

    /**
     * Appends one entry per adapter position, in adapter order, at the end of the shared list
     * without touching existing entries.
     */
    private void addAllItems(ObservedItem observer) {
        final DelegatingAdapter adapter = observer.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            final ListItem element = factory.create(adapter, position, observer.getListIndex(), adapter.getCustomId(position));
            items.add(element);
        }
    }

    /**
     * Only registers the observer. No entries are placed until updateAll, refreshEnabled or a
     * change from the adapter rebuilds them. An observer equal to one already held (same adapter,
     * strategy and index) is dropped without being registered.
     */
    public void addStrategy(int index, DelegatingAdapter<? extends DataItem, ? extends Comparable> adapter, PositionStrategy strategy) {
        final ObservedItem observedItem = createObserver(strategy, adapter, index);
        if (observers.add(observedItem)) {
            observedItem.register();
        }
    }

    /**
     * MergingStrategy and PrefetchPositions get a MergingItem, which merges and can remove single
     * entries. Every other strategy gets an ImmediateItem, which rebuilds only when its strategy
     * needs refresh.
     */
    private ObservedItem createObserver(PositionStrategy strategy, DelegatingAdapter<? extends DataItem, ? extends Comparable> adapter, int index) {
        final ObservedItem observedItem;
        if (strategy instanceof MergingStrategy || strategy instanceof PrefetchPositions) {
            observedItem = new MergingItem(adapter, index);
        } else {
            observedItem = new ImmediateItem(adapter, index);
        }
        observedItem.setStrategy(strategy);
        return observedItem;
    }

    /**
     * The cast throws ClassCastException for anything that is not an AdapterDataObserver;
     * registerObserver casts the same way.
     */
    @Override
    public void unregisterObserver(Object observer) {
        removeObserver((RecyclerView.AdapterDataObserver)observer);
    }

    @Override
    public void registerObserver(Object observer) {
        addObserver((RecyclerView.AdapterDataObserver)observer);
    }

    int getCount() {
        return items.size();
    }

    /**
     * Rebuilds only the observers whose strategy reports needsRefresh, removing their old entries
     * first.
     */
    void refreshEnabled() {
        refreshObservers(observers);
    }

    /**
     * Places entries for every strategy observer. Unlike refreshEnabled, it does not remove an
     * observer's existing entries before inserting.
     */
    public void updateAll() {
        updateObservers(observers);
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Drops the entries of every strategy observer. Root entries stay unless a strategy shares
     * list index 0.
     */
    void clearAll() {
        for (ObservedItem observedItem : observers) {
            removeItemsOf(observedItem);
        }
    }

    private void updateObservers(SortedSet<ObservedItem> observers) {
        for (ObservedItem observer : observers) {
            rebuildItems(observer);
        }
    }

    /**
     * Inserts this observer's adapter items into the shared list at the strategy's target
     * positions, sorted ascending. The k-th position receives adapter item k. Nothing is placed
     * while the root adapter has fewer items than strategy.getLimit().
     */
    private void rebuildItems(ObservedItem observer) {
        final DelegatingAdapter adapter = observer.getAdapter();
        final PositionStrategy strategy = observer.getStrategy();
        final int listIndex = observer.getListIndex();

        final List<Integer> positions = strategy.getPositions(adapter);
        Collections.sort(positions);

        final int dataSetSize = rootItem.getAdapter().getItemCount();
        if (dataSetSize >= strategy.getLimit()) {
            // offset counts the strategy items placed so far. shifts counts the root (list 0)
            // entries already passed in the shared list.
            int shifts = 0;
            int offset = 0;
            // && binds before ||. The loop therefore runs while the strategy has more and counter
            // is below the number of positions, or while counter is inside the shared list and
            // positions remain. offset never exceeds counter, so positions.get(offset) stays in
            // range.
            for (int counter = 0; strategy.hasMore() && counter < positions.size() ||
                    counter < items.size() && offset < positions.size();
                 counter++) {
                int position = positions.get(offset);
                // A target beyond the root data plus the items already placed is appended at the
                // end, if the strategy accepts it.
                if (position >= dataSetSize + offset && strategy.accepts(offset, dataSetSize)) {
                    items.add(factory.create(adapter, offset, listIndex, adapter.getCustomId(offset)));
                    offset++;
                } else if (position == 0 || position - offset == shifts) {
                    items.add(counter, factory.create(adapter, offset, listIndex, adapter.getCustomId(offset)));
                    offset++;
                }

                // Checks the entry now at counter, after any insertion. An entry just inserted
                // there does not count unless its list index is 0.
                if (counter < items.size() &&
                        items.get(counter).getListIndex() == 0) {
                    shifts++;
                }
            }
        }
    }

    public void addObserver(RecyclerView.AdapterDataObserver observer) {
        listeners.add(observer);
    }

    public void removeObserver(RecyclerView.AdapterDataObserver observer) {
        listeners.remove(observer);
    }

    private void notifyChanged() {
        for (RecyclerView.AdapterDataObserver listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Passes both arguments straight to onItemRangeChanged, whose second parameter is an item
     * count; every caller forwards a start and a count.
     */
    private void notifyRangeChanged(int start, int end) {
        for (RecyclerView.AdapterDataObserver listener : listeners) {
            listener.onItemRangeChanged(start, end);
        }
    }

    private void refreshObservers(SortedSet<ObservedItem> observers) {
        for (ObservedItem observer : observers) {
            refreshItems(observer);
        }
    }

    /**
     * Strategies that do not need refresh keep their entries untouched. The others have all their
     * entries removed and placed again.
     */
    private void refreshItems(ObservedItem observer) {
        if (observer.getStrategy().needsRefresh()) {
            removeItemsOf(observer);
            rebuildItems(observer);
        }
    }

    /**
     * Collects first and removes afterwards, because removing from items inside the for-each would
     * throw ConcurrentModificationException. removeAll matches entries by equals.
     */
    private void removeItemsOf(ObservedItem observer) {
        List<ListItem<? extends Comparable>> toRemove = new ArrayList<>();
        for (ListItem<? extends Comparable> item : items) {
            if (item.getListIndex() == observer.getListIndex()) {
                toRemove.add(item);
            }
        }

        items.removeAll(toRemove);
    }

    /**
     * Removes the first entry of this observer's list whose source position equals position. If
     * none matches, the first loop runs to the end and the second loop does nothing.
     */
    private void removeItemAt(ObservedItem observer, int position) {

        int localOffset = 0;
        while (localOffset < items.size()) {
            ListItem item = items.get(localOffset);
            if (item.getListIndex() == observer.getListIndex() && item.getPosition() == position) {
                items.remove(item);
                break;
            }
            localOffset++;
        }

        // элементы того же списка, стоящие после удалённого, сдвигаются на одну позицию назад
        while (localOffset < items.size()) {
            // localOffset was not advanced after the removal, so it already points at the entry
            // that followed the removed one.
            ListItem item = items.get(localOffset++);
            if (item.getListIndex() != observer.getListIndex()) {
                continue;
            }

            item.setPosition(item.getPosition() - 1);
        }
    }

    @Override
    public void release() {
        listeners.clear();
        rootItem.unregister();
        for (ObservedItem observedItem : observers) {
            observedItem.unregister();
        }
    }

    /**
     * Forwards every adapter call to the wrapped adapter, including observer registration. An
     * ObservedItem registered on the wrapper therefore hears the wrapped adapter's notifications
     * directly. Subclasses supply getCustomId, the Comparable key stored in each ListItem.
     */
    public static abstract class DelegatingAdapter<T extends RecyclerView.ViewHolder, U extends Comparable<U>> extends RecyclerView.Adapter<T> {
        private final RecyclerView.Adapter<T> mAdapter;

        public DelegatingAdapter(RecyclerView.Adapter<T> adapter) {
            mAdapter = adapter;
        }

        public RecyclerView.Adapter<T> getAdapter() {
            return mAdapter;
        }

        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType) {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(T holder, int position) {
            mAdapter.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            mAdapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            mAdapter.unregisterAdapterDataObserver(observer);
        }

        public abstract U getCustomId(int position);
    }

    /**
     * Uses the wrapped adapter's item id, boxed to Long, as the key.
     */
    public static class ItemIdAdapter extends DelegatingAdapter {

        public ItemIdAdapter(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public Comparable getCustomId(int position) {
            return getAdapter().getItemId(position);
        }
    }

    /**
     * Watches one source adapter and holds its list index (the position field) and an optional
     * strategy. The root observer is never given a strategy.
     */
    private static abstract class ObservedItem extends RecyclerView.AdapterDataObserver implements Comparable {

        private final DelegatingAdapter<? extends DataItem,? extends Comparable> adapter;
        private final int position;
        private PositionStrategy strategy;

        ObservedItem(DelegatingAdapter<? extends DataItem,? extends Comparable> adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        public void register() {
            adapter.registerAdapterDataObserver(this);
        }

        public void unregister() {
            adapter.unregisterAdapterDataObserver(this);
        }

        public void setStrategy(PositionStrategy strategy) {
            this.strategy = strategy;
        }

        public boolean hasStrategy() {
            return strategy != null;
        }

        /**
         * Builds a snapshot of every adapter position as new entries tagged with this observer's
         * list index. It does not touch the shared list.
         */
        public List<ListItem<? extends Comparable>> buildItems(PlateValueFactory factory) {
            List<ListItem<? extends Comparable>> items = new ArrayList<ListItem<? extends Comparable>>();
            for (int position = 0; position < adapter.getItemCount(); position++) {
                ListItem<? extends Comparable> item = factory.create(adapter, position, this.position, adapter.getCustomId(position));
                items.add(item);
            }
            return items;
        }

        public DelegatingAdapter<? extends DataItem,? extends Comparable> getAdapter() {
            return adapter;
        }

        public PositionStrategy getStrategy() {
            return strategy;
        }

        public int getListIndex() {
            return position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ObservedItem)) {
                return false;
            }
            ObservedItem that = (ObservedItem) o;
            return adapter.equals(that.adapter) && strategy.equals(that.strategy) && position == that.position;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + adapter.hashCode();
            result = 31 * result + strategy.hashCode();
            result = 31 * result + position;
            return result;
        }

        @Override
        public int compareTo(Object another) {
            return compareWith((ObservedItem) another);
        }

        /**
         * Equal observers compare as 0. Otherwise observers without a strategy come first, then
         * strategies not needing refresh, then those needing it, and ties fall to list index,
         * higher first. Example: two non-refreshing strategies at indexes 1 and 3 give 3 - 1 = 2,
         * so index 3 sorts first.
         */
        public int compareWith(ObservedItem another) {
            if (equals(another)) {
                return 0;
            }

            if (hasStrategy() != another.hasStrategy()) {
                return !hasStrategy() ? -1 : 1;
            }

            if (hasStrategy() && strategy.needsRefresh() != another.strategy.needsRefresh()) {
                return !strategy.needsRefresh() ? -1 : 1;
            }

            return another.position - position;
        }
    }

    /**
     * Наблюдатель, который при любом изменении адаптера пересобирает элементы своей стратегии и оповещает слушателей.
     */
    private class ImmediateItem extends ObservedItem {

        ImmediateItem(DelegatingAdapter<? extends DataItem,? extends Comparable> adapter, int position) {
            super(adapter, position);
        }

        /**
         * refreshItems does nothing unless the strategy needs refresh, so for other strategies the
         * listeners are only notified.
         */
        @Override
        public void onChanged() {
            refreshItems(this);
            notifyChanged();
        }

        /**
         * Only a range change is passed on as a range. Inserts, removes and moves are reported as
         * a full change.
         */
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refreshItems(this);
            notifyRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshItems(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshItems(this);
            notifyChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refreshItems(this);
            notifyChanged();
        }
    }

    /**
     * Наблюдатель, сливающий элементы адаптера в общий список через ContentMerger и затем заново расставляющий их по стратегии.
     * При удалении элемента убирает только его, сдвигая позиции остальных.
     */
    private class MergingItem extends ObservedItem {

        /**
         * Uses ascending order and a delegate that only touches this observer's entries.
         */
        private final ContentMerger<ListItem<? extends Comparable>> merger;

        MergingItem(DelegatingAdapter<? extends DataItem,? extends Comparable> adapter, int position) {
            super(adapter, position);
            merger = new ContentMerger<ListItem<? extends Comparable>>(true, true, new MergerDelegate(this, ascending));
        }

        /**
         * Merges a fresh snapshot of the adapter into the shared list, then discards this list's
         * entries and places them again by strategy. The strategy therefore decides the final
         * indexes.
         */
        private void mergeItems() {
            final List<ListItem<? extends Comparable>> items = buildItems(factory);
            merger.merge(items);
            removeItemsOf(this);
            rebuildItems(this);
        }

        @Override
        public void onChanged() {
            super.onChanged();
            mergeItems();
            notifyChanged();
        }

        /**
         * Listeners receive the range change and then a full change.
         */
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mergeItems();
            notifyRangeChanged(positionStart, itemCount);
            notifyChanged();
        }

        /**
         * Inserts and moves are handled as a full change.
         */
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        /**
         * Removes the range one entry at a time at positionStart. Each removal shifts the later
         * entries of this list back by one, so the next entry of the range moves into
         * positionStart. Example: removing 3 items from 2 removes source positions 2, 3 and 4.
         */
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                removeItemAt(this, positionStart);
            }
            notifyChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    }

    /**
     * Наблюдатель корневого адаптера: сливает его элементы в общий список и обновляет стратегии, которым это нужно.
     * Если корневой адаптер пуст, в списке остаются только элементы списка 2.
     */
    private class PruningItem extends ObservedItem {

        /**
         * Uses descending order, the opposite of MergingItem, with a delegate limited to list 0
         * entries.
         */
        private final ContentMerger<ListItem<? extends Comparable>> merger;

        PruningItem(DelegatingAdapter<? extends DataItem,? extends Comparable> adapter, int position) {
            super(adapter, position);
            merger = new ContentMerger<ListItem<? extends Comparable>>(true, true, new MergerDelegate(this, descending));
        }

        /**
         * If the shared list is empty at this point, it is re-seeded straight from the root
         * adapter before merging. refreshEnabled then rebuilds only the strategies that need it,
         * against the new root size.
         */
        private void mergeItems() {
            List<ListItem<? extends Comparable>> freshItems = buildItems(factory);
            if (freshItems.isEmpty()) {
                removeUnpinned();
            }
            if (items.isEmpty()) {
                addAllItems(this);
            }
            merger.merge(freshItems);
            refreshEnabled();
        }

        /**
         * Uses Iterator.remove so that entries can be dropped during iteration without
         * ConcurrentModificationException.
         */
        private void removeUnpinned() {
            Iterator<ListItem<? extends Comparable>> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getListIndex() != 2) {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onChanged() {
            mergeItems();
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mergeItems();
            notifyChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        /**
         * Every root change, removal included, re-merges the whole adapter.
         */
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    }

    /**
     * Делегат ContentMerger'а, работающий с общим списком элементов и пропускающий элементы других списков.
     */
    private class MergerDelegate extends ContentMerger.ContentMergerDelegate<ListItem<? extends Comparable>> {

        private ObservedItem owner;

        MergerDelegate(ObservedItem owner, Comparator<ListItem<? extends Comparable>> comparator) {
            super(comparator);
            this.owner = owner;
        }

        @Override
        public boolean isSkipped(ListItem<? extends Comparable> item) {
            return item.getListIndex() != owner.getListIndex();
        }

        /**
         * Reports the size of the whole shared list, entries of other lists included.
         */
        @Override
        public long getWholeDatasetSize() {
            return items.size();
        }

        @Override
        public boolean hasElement(ListItem<? extends Comparable> item) {
            return items.contains(item);
        }

        /**
         * Always returns the whole shared list, whatever bounds are passed.
         */
        @Override
        public List<ListItem<? extends Comparable>> getCorrespondingRange(ListItem<? extends Comparable> item, ListItem<? extends Comparable> upper,
                                                                          List<ListItem<? extends Comparable>> container)
        {
            return items;
        }

        /**
         * The entry at index keeps the source position of the entry it replaces.
         */
        @Override
        public void onElementChanged(ListItem<? extends Comparable> oldItem, ListItem<? extends Comparable> newItem, int index) {
            items.get(index).setPosition(oldItem.getPosition());
        }

        /**
         * Walks from the front and skips entries of other lists. It removes this owner's entries
         * that sort before bottom and stops at the first one that does not; a null bottom removes
         * all of them. Returns how many were removed.
         */
        @Override
        public int removeTop(ListItem<? extends Comparable> bottom) {
            ListIterator<ListItem<? extends Comparable>> iterator = items.listIterator();
            int count = 0;
            while (iterator.hasNext()) {
                ListItem<? extends Comparable> element = iterator.next();
                if (!isSkipped(element)) {
                    if (bottom == null || getComparator().compare(element, (ListItem<? extends Comparable>) bottom) < 0) {
                        iterator.remove();
                        count++;
                    } else {
                        break;
                    }
                }
            }

            return count;
        }

        /**
         * Mirror of removeTop, working from the end. It removes owner entries that sort after top
         * and stops at the first one that does not; a null top removes them all.
         */
        @Override
        public int removeBottom(ListItem<? extends Comparable> top) {
            ListIterator<ListItem<? extends Comparable>> iterator = items.listIterator(items.size());
            int count = 0;
            while (iterator.hasPrevious()) {
                ListItem<? extends Comparable> element = iterator.previous();
                if (!isSkipped(element)) {
                    if (top == null || getComparator().compare(element, (ListItem<? extends Comparable>) top) > 0) {
                        iterator.remove();
                        count++;
                    } else {
                        break;
                    }
                }
            }

            return count;
        }
    }

    /**
     * Orders entries by ListItem.compareWith.
     */
    private static class AscendingComparator implements Serializable, Comparator<ListItem<? extends Comparable>> {

        private static final long serialVersionUID = -7208441924081205185L;

        @Override
        public int compare(ListItem left, ListItem right) {
            return left.compareWith(right);
        }
    }

    /**
     * Swaps the arguments to reverse the ascending order.
     */
    private static class DescendingComparator implements Serializable, Comparator<ListItem<? extends Comparable>> {

        private static final long serialVersionUID = -473127865086212340L;

        @Override
        public int compare(ListItem left, ListItem right) {
            return right.compareWith(left);
        }
    }

}
