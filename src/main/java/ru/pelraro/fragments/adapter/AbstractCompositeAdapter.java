/*
 * Presents several child RecyclerView adapters as one list. An ItemSource maps each global
 * position to a child adapter index and an item index inside that child. The item count is the sum
 * of the children's counts. Each child's view types are shifted into a 10000-wide segment, and
 * each child's item ids are shifted by its index into the upper 32 bits. onCreateViewHolder finds
 * the child from the view type alone, while binding, ids and types look the position up in the
 * source. Holders created by the children are cast to DataItem.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Общий адаптер, отображающий элементы вместе c несколькими дочерними адаптерами.
 * <p/>
 * Для каждого из дочерних адаптеров выделяется "run-сегмент" ids вью-типов. Длина сегмента -- {@link #ITEM_LIMIT},
 * поэтому в каждом дочернем адаптере не более {@link #ITEM_LIMIT} вью-типов.
 */
@LogConfig(logLevel = Level.D, logTag = "AbstractCompositeAdapter")
public abstract class AbstractCompositeAdapter<S> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final Log log = Log.getLog(AbstractCompositeAdapter.class);
    /**
     * Width of each child's view-type segment: child i owns types i*10000 through i*10000+9999, so
     * a child's own view types must stay within 0..9999 or they land in the next child's segment.
     */
    private final static int ITEM_LIMIT = 10000;
    /**
     * The index in this list is the adapter index the data source reports, and it is the
     * multiplier for both the view-type offset and the id offset.
     */
    private final List<RecyclerView.Adapter<? extends DataItem>> adapters = new ArrayList<>();
    private final ItemSource dataSource;
    /**
     * Optional value kept for callers and subclasses; the public constructor leaves it null.
     */
    @Nullable
    private final S extra;

    protected AbstractCompositeAdapter(ItemSource dataSource, @Nullable S extra, RecyclerView.Adapter<? extends DataItem>... adapters) {
        this.dataSource = dataSource;
        this.extra = extra;
        addAdapters(adapters);
    }

    @SafeVarargs
    public AbstractCompositeAdapter(ItemSource dataSource, RecyclerView.Adapter<? extends DataItem>... adapters) {
        this(dataSource, null, adapters);
    }

    /**
     * Appends in order, so each new adapter gets the next index and existing indices are never
     * renumbered.
     */
    public final void addAdapters(RecyclerView.Adapter<? extends DataItem>... adapters) {
        this.adapters.addAll(Arrays.asList(adapters));
    }

    protected ItemSource getDataSource() {
        return dataSource;
    }

    @Nullable
    public S getExtra() {
        return extra;
    }

    /**
     * Observers are handed to the data source instead of to the base class, so RecyclerView hears
     * of changes through whatever the source forwards.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getDataSource().registerObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getDataSource().unregisterObserver(observer);
    }

    public void refresh() {
        getDataSource().onRefresh();
    }

    @Override
    public int getItemCount() {
        // Sums the children's counts; this must agree with the positions the data source can map.
        int count = 0;
        for (RecyclerView.Adapter<? extends DataItem> adapter : getAdapters()) {
            count += adapter.getItemCount();
        }
        return count;
    }

    /**
     * Tests segments from the first: type 10003 fails for i = 0 (10003 is not below 10000) and
     * passes for i = 1 (3 < 10000), giving adapter 1. It returns 0 when there are no adapters or
     * the type lies past the last segment.
     */
    private int findAdapterIndex(int position) {
        for (int i = 0; i < getAdapters().size(); i++) {
            if (position - i * ITEM_LIMIT < ITEM_LIMIT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem<Integer> data = getDataSource().getItem(position);
        RecyclerView.Adapter<? extends DataItem> adapter = getAdapters().get(data.getAdapterIndex());
        // Example: child 2 reporting its own type 5 yields 20005.
        int adapterOffset = data.getAdapterIndex() * ITEM_LIMIT;
        int childViewType = adapter.getItemViewType(data.getItemIndex());
        return adapterOffset + childViewType;
    }

    @Override
    public long getItemId(int position) {
        ListItem<Integer> data = getDataSource().getItem(position);
        int adapterIndex = data.getAdapterIndex();
        int itemIndex = data.getItemIndex();
        RecyclerView.Adapter<? extends DataItem> adapter = getAdapters().get(adapterIndex);
        // Example: child 1 with id 7 gives (1 << 32) + 7 = 4294967303, so equal ids from different
        // children do not collide while child ids fit in 32 bits.
        return adapter.getItemId(itemIndex) + getAdapterIdOffset(adapterIndex);
    }

    /**
     * Смещение по id для каждого адаптера, чтобы id разных дочерних адаптеров не пересекались.
     */
    private long getAdapterIdOffset(int adapterIndex) {
        return ((long) adapterIndex) << 32;
    }

    /**
     * @return id без смещения, добавленного в {@link #getAdapterIdOffset(int)}, приведённый к неотрицательному значению
     */
    public static long toPositiveId(long id) {
        // The int mask widens to 0x000000007fffffff and keeps bits 0 to 30, clearing the adapter
        // offset in bit 32 and up as well as bit 31; for example, (2 << 32) + 5 becomes 5.
        return id & 0x7fffffff;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int adapterIndex = findAdapterIndex(viewType);
        int adapterOffset = adapterIndex * ITEM_LIMIT;
        // The child receives the view type minus its segment offset.
        RecyclerView.ViewHolder holder = getAdapters().get(adapterIndex).onCreateViewHolder(parent, viewType - adapterOffset);
        ((DataItem) holder).setIdOffset(adapterOffset);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding uses the source's item index rather than the view type. RecyclerView reuses
        // holders only for the same view type, so the holder still comes from the child being
        // bound.
        ListItem<Integer> data = getDataSource().getItem(position);
        int adapterIndex = data.getAdapterIndex();
        int itemIndex = data.getItemIndex();
        bindChildHolder(getAdapters().get(adapterIndex), holder, itemIndex);
    }

    /**
     * The raw Adapter cast lets a holder typed as T reach a child declared with a wildcard. The
     * holder learns its index inside the child first, and then the child binds it.
     */
    @SuppressWarnings("unchecked")
    protected <T extends RecyclerView.ViewHolder> void bindChildHolder(RecyclerView.Adapter<?> child, T holder, int itemIndex) {
        ((DataItem) holder).bindPosition(itemIndex);
        ((RecyclerView.Adapter) child).onBindViewHolder(holder, itemIndex);
    }

    protected List<RecyclerView.Adapter<? extends DataItem>> getAdapters() {
        return adapters;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // After the base class is attached, every child is told about the RecyclerView in list
        // order; detaching below mirrors this.
        super.onAttachedToRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends DataItem> adapter : adapters) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (RecyclerView.Adapter<? extends DataItem> adapter : adapters) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
