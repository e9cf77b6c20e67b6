package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * The adapters a {@link StrategyPositionConverter} puts together, each with the value its rows are
 * told apart and ordered by.
 */
public final class AdapterPositionsBase {

    private AdapterPositionsBase() {
    }

    /**
     * An adapter of a merged list with the value of each of its rows.
     */
    public static abstract class AdapterConfig<T extends RecyclerView.ViewHolder, U extends Comparable<U>>
            extends StrategyPositionConverter.DelegatingAdapter<T, U> {

        public AdapterConfig(RecyclerView.Adapter<T> adapter) {
            super(adapter);
        }
    }

    /**
     * Rows told apart by their item ids.
     */
    public static class ItemIdAdapter extends AdapterConfig {

        @SuppressWarnings("unchecked")
        public ItemIdAdapter(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public Comparable getCustomId(int position) {
            return getAdapter().getItemId(position);
        }
    }
}
