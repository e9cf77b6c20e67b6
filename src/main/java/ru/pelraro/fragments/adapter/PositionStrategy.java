/*
 * Contract for a strategy that places one adapter's items into a merged list and says when to
 * rebuild them.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public interface PositionStrategy {
    List<Integer> getPositions(RecyclerView.Adapter<? extends DataItem> adapter);

    boolean needsRefresh();

    boolean accepts(int position, int dataSetSize);

    int getLimit();

    boolean hasMore();
}
