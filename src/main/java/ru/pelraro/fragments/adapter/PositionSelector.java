package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Where the items of an inserted adapter (banners, plates) go in the list of the adapter they are
 * inserted into.
 */
public interface PositionSelector {

    /**
     * The positions, in the resulting list, of the items of the inserted adapter.
     */
    List<Integer> getPositions(RecyclerView.Adapter<? extends BannerEventListener> adapter);

    /**
     * Whether the item with this index may be inserted into a list of that many items.
     */
    boolean accepts(int item, int itemCount);

    int getLimit();

    /**
     * Whether more items may be inserted than were placed so far.
     */
    boolean hasMore();
}
