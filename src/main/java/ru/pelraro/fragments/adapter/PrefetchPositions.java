/*
 * Implements PositionStrategy with fixed answers. It returns whatever positions were set and
 * ignores the adapter, never asks for a refresh, reports a limit of 0, always reports more, and
 * accepts only indexes at or above minIndex. Equality and hash codes depend on positions alone.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class PrefetchPositions implements PositionStrategy {

    /**
     * Starts as an empty list, so getPositions returns no positions until setPositions is called.
     */
    private List<Integer> positions = Collections.emptyList();
    private int minIndex;

    public void setPositions(@NonNull List<Integer> positions) {
        this.positions = positions;
    }

    public void setMinIndex(int minIndex) {
        this.minIndex = minIndex;
    }

    @Override
    public List<Integer> getPositions(RecyclerView.Adapter<? extends DataItem> adapter) {
        return positions;
    }

    @Override
    public boolean needsRefresh() {
        return false;
    }

    @Override
    public int getLimit() {
        return 0;
    }

    @Override
    public boolean accepts(int p, int i) {
        // The first argument is ignored. With the default minIndex of 0, every non-negative index
        // is accepted.
        return i >= minIndex;
    }

    @Override
    public boolean hasMore() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrefetchPositions that = (PrefetchPositions) o;

        // minIndex is not compared, so two instances with equal positions but different minIndex
        // values are equal.
        return positions.equals(that.positions);

    }

    @Override
    public int hashCode() {
        return positions.hashCode();
    }
}
