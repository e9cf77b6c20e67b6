package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * One part of a CompositeAdapter list: it makes its own views and tells how many rows it has and
 * how high they are.
 */
public abstract class AdapterItem {

    protected abstract View createView(ViewGroup parent);

    public abstract int getItemHeight(int spanSize);

    /**
     * How many rows this part has; a plain item is one row.
     */
    public int getCount() {
        return 1;
    }

    /**
     * Fills a view made by createView for the given row of this part.
     */
    public void bindView(View view, int position) {
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }
}
