/*
 * Wraps a RecyclerView adapter and shows its rows unchanged, with an optional error row placed
 * after all of them, so positions below the wrapped count map one to one. Each change callback it
 * overrides is re-sent with the same positions. setHasError adds or removes the error row at the
 * wrapped item count. View type, id, creation, binding and recycling are all routed by that
 * position and the reserved view type, while attach and detach pass straight through.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The adapter the mail list shows: the rows of the wrapped adapter, followed by one row saying
 * that the headers could not be loaded while the last load failed.
 */
public class MailsRecyclerAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The wrapped adapter must not use this view type, or its rows would be given the error text
     * view.
     */
    private static final int VIEW_TYPE_ERROR = Integer.MIN_VALUE;

    private final T wrappedAdapter;
    private boolean hasError;

    public MailsRecyclerAdapter(T wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // RecyclerView rejects this setting once the adapter has observers, so it is copied here,
        // before the adapter can be attached.
        setHasStableIds(wrappedAdapter.hasStableIds());
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are sent one item at a time, e.g. from 2 to 5 with a count of 2 sends 2→5,
                // then 3→6.
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }
        });
    }

    public T getWrappedAdapter() {
        return wrappedAdapter;
    }

    public void setHasError(boolean hasError) {
        // Repeating the current state sends nothing, so the error row can never be inserted or
        // removed twice.
        if (this.hasError != hasError) {
            this.hasError = hasError;
            // Example: with 10 wrapped rows the error row sits at 10, and the count becomes 11.
            int errorPosition = wrappedAdapter.getItemCount();
            if (hasError) {
                notifyItemInserted(errorPosition);
            } else {
                notifyItemRemoved(errorPosition);
            }
        }
    }

    private boolean isErrorRow(int position) {
        return hasError && position == wrappedAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + (hasError ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isErrorRow(position) ? VIEW_TYPE_ERROR : wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // The error row has no id, even when the wrapped adapter uses stable ids.
        return isErrorRow(position) ? RecyclerView.NO_ID : wrappedAdapter.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ERROR) {
            TextView text = new TextView(parent.getContext());
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setGravity(Gravity.CENTER);
            text.setText(R.string.network_error);
            // ViewHolder is abstract, so an empty anonymous subclass holds the text view.
            return new RecyclerView.ViewHolder(text) {
            };
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The error row's text is fixed when the row is created, so there is nothing to bind.
        if (!isErrorRow(position)) {
            wrappedAdapter.onBindViewHolder(holder, position);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The wrapped adapter never created error holders, so it is not told when they are
        // recycled.
        if (holder.getItemViewType() != VIEW_TYPE_ERROR) {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}
