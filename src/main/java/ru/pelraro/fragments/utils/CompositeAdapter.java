/*
 * Places the rows of its parts one after another in the order they were added. A list position is
 * mapped to a part by walking the parts and summing their counts, and the part's index is used as
 * the view type. Each holder remembers the part that made its view, so binding and recycling go
 * back to that part with a row number local to it.
 */
package ru.pelraro.fragments.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of parts (AdapterItem) one after the other; each part's rows have their own view
 * type, so views are only reused within a part.
 */
public class CompositeAdapter extends RecyclerView.Adapter<CompositeAdapter.ItemHolder> {

    /**
     * Parts are only appended, so a part's index, which is also its view type, keeps its meaning.
     */
    private final List<AdapterItem> mItems = new ArrayList<>();

    public void addItem(AdapterItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        // Example: parts with counts 1, 3 and 2 give position 0 type 0, positions 1 to 3 type 1,
        // positions 4 and 5 type 2, and position 6 throws.
        for (int i = 0; i < mItems.size(); i++) {
            int count = mItems.get(i).getCount();
            if (position < start + count) {
                return i;
            }
            start += count;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an index into mItems, as returned by getItemViewType.
        AdapterItem item = mItems.get(viewType);
        return new ItemHolder(item.createView(parent), item);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Converts to the part's own row: with counts 1, 3 and 2, position 2 binds as row 1 of the
        // second part.
        holder.item.bindView(holder.itemView, position - startOf(holder.item));
    }

    @Override
    public void onViewRecycled(ItemHolder holder) {
        super.onViewRecycled(holder);
        holder.item.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (AdapterItem item : mItems) {
            count += item.getCount();
        }
        return count;
    }

    /**
     * Sums the counts of the parts before target; a part not in the list gets the total count.
     */
    private int startOf(AdapterItem target) {
        int start = 0;
        for (AdapterItem item : mItems) {
            if (item == target) {
                break;
            }
            start += item.getCount();
        }
        return start;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        final AdapterItem item;

        ItemHolder(View itemView, AdapterItem item) {
            super(itemView);
            this.item = item;
        }
    }
}
