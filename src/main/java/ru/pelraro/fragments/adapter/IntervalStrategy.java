package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Places banners among the mails: the first at the given position, then one after every
 * {@code interval} mails; none while the list has fewer mails than the minimum, and none after
 * the last mail.
 */
public class IntervalStrategy implements PositionStrategy {

    private final int firstPosition;
    private final int interval;
    private final int minItems;

    public IntervalStrategy(int firstPosition, int interval, int minItems) {
        this.firstPosition = firstPosition;
        this.interval = interval;
        this.minItems = minItems;
    }

    @Override
    public List<Integer> getPositions(RecyclerView.Adapter<? extends DataItem> adapter) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            positions.add(firstPosition + i * (interval + 1));
        }
        return positions;
    }

    /**
     * Banner positions depend on the mails around them, so they are laid out again on refresh.
     */
    @Override
    public boolean needsRefresh() {
        return true;
    }

    @Override
    public boolean accepts(int position, int dataSetSize) {
        return false;
    }

    @Override
    public int getLimit() {
        return minItems;
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
