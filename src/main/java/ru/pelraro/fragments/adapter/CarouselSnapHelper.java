/*
 * Changes where a carousel fling lands only by keeping the target inside the adapter's range. The
 * snap position itself still comes from LinearSnapHelper.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Lets a fling of the account carousel come to rest on an avatar, never past the last one.
 */
public class CarouselSnapHelper extends LinearSnapHelper {

    private final LinearLayoutManager layoutManager;
    private final RecyclerView.Adapter<?> adapter;

    public CarouselSnapHelper(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
        this.layoutManager = layoutManager;
        this.adapter = adapter;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager manager, int velocityX, int velocityY) {
        // The layout manager given at construction is used, not the one passed to this method.
        int position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        if (position == RecyclerView.NO_POSITION) {
            return position;
        }
        // Clamps to 0..count-1, so with 5 items a target of 7 becomes 4. An empty adapter gives
        // min(pos, -1) = -1, then max(0, -1) = 0.
        return Math.max(0, Math.min(position, adapter.getItemCount() - 1));
    }
}
