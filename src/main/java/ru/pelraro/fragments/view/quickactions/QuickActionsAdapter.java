/*
 * Wraps each row's content view in a QuickActionView together with a QuickActionLayout for action
 * buttons, as a base RecyclerView adapter. onCreateViewHolder builds that wrapper and connects
 * every holder to one shared SelectionTracker, which closes the previously selected row whenever
 * another row reports selection. onBindViewHolder gives the row an ActionsSpec from createBinder
 * and a QuickActionState found by getItemKey, so a row's open state follows the item rather than
 * its position. While the adapter is attached, an observer prunes states whose keys have
 * disappeared; action button views come from a ViewPool, by default a BoundedViewPool of 10.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "QuickActionsAdapter", logLevel = Level.V)
public abstract class QuickActionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private static final Log LOG = Log.getLog(QuickActionsAdapter.class);

    /**
     * Holds one QuickActionState per item key. Entries are created lazily on bind and pruned by
     * clearStaleStates, so keys need equals and hashCode that match item identity.
     */
    private final Map<Object, QuickActionState> itemStates = new HashMap<>();
    /**
     * A single tracker shared by all holders, so selection is adapter-wide rather than per row.
     */
    private final SelectionTracker selectionTracker = new SelectionTracker();
    private final ItemsObserver itemsObserver = new ItemsObserver();
    private final Context context;
    private final ViewPool viewPool;

    public QuickActionsAdapter(Context context, ViewPool viewPool) {
        this.context = context;
        this.viewPool = viewPool;
    }

    protected QuickActionsAdapter(Context context) {
        this(context, new BoundedViewPool(context, 10));
    }

    public Context getContext() {
        return context;
    }

    public ViewPool getViewPool() {
        return viewPool;
    }

    /**
     * The wrapper gets the subclass content view as child 0 and the QuickActionLayout as child 1.
     * QuickActionHolder depends on this order when it reads getChildAt(0).
     */
    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        QuickActionView quickActionView = (QuickActionView) LayoutInflater.from(context)
                .inflate(R.layout.quick_action_viewgroup, parent, false);
        // The pool takes its layout from the inflated wrapper. For BoundedViewPool, setting the
        // layout also prefills the pool, so this happens on the first holder and again whenever
        // the pool has been drained.
        if (!viewPool.hasAvailable()) {
            viewPool.setLayoutResId(quickActionView.getActionLayoutId());
        }
        quickActionView.addView(createContentView(quickActionView, viewType));
        quickActionView.addView(new QuickActionLayout(context));
        // createHolder must return a QuickActionHolder, which is also a SelectionCallback; the two
        // casts below depend on this. The view's selection events then reach the tracker through
        // the holder.
        T holder = createHolder(quickActionView, viewType);

        ((QuickActionHolder) holder).setListener(selectionTracker);
        ((QuickActionView) holder.itemView).setSelectionCallback((QuickActionView.SelectionCallback) holder);
        return holder;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void registerListener(SelectionListener<?> listener) {
        selectionTracker.setListener(listener);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        QuickActionState state = getItemState(position);
        QuickActionView view = (QuickActionView) holder.itemView;
        view.setActionsSpec(createBinder(position, viewPool));
        view.setState(state);
    }

    /**
     * Each key gets a single QuickActionState, reused across rebinds and holder reuse.
     */
    private QuickActionState getItemState(int position) {
        Object itemKey = getItemKey(position);
        QuickActionState state = itemStates.get(itemKey);
        if (state == null) {
            state = new QuickActionState(context);
            itemStates.put(itemKey, state);
        }
        return state;
    }

    /**
     * The observer is active only while the adapter is attached; detaching unregisters it, so
     * pruning stops.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        super.registerAdapterDataObserver(itemsObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.unregisterAdapterDataObserver(itemsObserver);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Builds the set of keys for all current positions and drops every stored state whose key is
     * missing. For example, with states for A, B and C, removing B leaves the keys {A, C}, so B's
     * state is removed. When nothing is stored, it returns before walking the items.
     */
    private void clearStaleStates() {
        if(itemStates.isEmpty()) {
            return;
        }

        final Set<Object> itemKeys = new HashSet<>();
        for (int i = 0, j = getItemCount(); i < j; i++) {
            itemKeys.add(getItemKey(i));
        }

        // Iterates a copy of the key set, because removing from the map while iterating its own
        // key set throws ConcurrentModificationException.
        for(Object itemKey : new ArrayList<>(itemStates.keySet())) {
            if(!itemKeys.contains(itemKey)) {
                itemStates.remove(itemKey);
            }
        }
    }

    /**
     * Recycling any row closes the selected row's actions and forgets the selection, so a recycled
     * holder is never left tracked.
     */
    @Override
    public void onViewRecycled(T holder) {
        super.onViewRecycled(holder);
        selectionTracker.clearSelected();
        selectionTracker.selected = null;
    }

    public void clearSelection() {
        selectionTracker.clearSelected();
    }

    public boolean hasOpenItems() {
        for(QuickActionState itemState : itemStates.values()) {
            if(itemState.isOpened()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stable identity of the item at a position. It keys the state map and is compared across data
     * changes.
     */
    public abstract Object getItemKey(int position);

    public abstract View createContentView(ViewGroup parent, int viewType);

    public abstract ActionsSpec createBinder(int position, ViewPool viewPool);

    public abstract T createHolder(QuickActionView view, int viewType);


    /**
     * Tracks one selected holder. On selection it closes the previous holder's actions before
     * storing the new one. On deselection it clears the selection only if the reporting holder is
     * the current one, so a deselect from another holder leaves the selection intact. The listener
     * receives the selection after this update, which is null after a deselect.
     */
    public static class SelectionTracker<T extends QuickActionHolder> implements SelectionListener<T> {

        private SelectionListener<T> listener;

        private QuickActionHolder selected;

        public void setListener(SelectionListener<T> listener) {
            this.listener = listener;
        }

        @Override
        public void onSelectionChanged(boolean isSelected, T holder) {
            if(isSelected) {
                clearSelected();
                selected = holder;
            } else if(holder == selected) {
                selected = null;
            }

            if(listener != null) {
                ((SelectionListener) listener).onSelectionChanged(isSelected, selected);
            }
        }

        private void clearSelected() {
            if(selected != null) {
                ((QuickActionView)selected.itemView).closeActions();
                selected = null;
            }
        }
    }

    public interface SelectionListener<T> {
        void onSelectionChanged(boolean isSelected, T holder);
    }

    /**
     * Forwards its view's select and deselect callbacks to its listener. Nothing is reported until
     * setListener is called, which onCreateViewHolder does.
     */
    public static class QuickActionHolder extends RecyclerView.ViewHolder implements QuickActionView.SelectionCallback {

        public final View contentView;
        SelectionListener<QuickActionHolder> listener;

        public QuickActionHolder(ViewGroup itemView) {
            super(itemView);
            contentView = itemView.getChildAt(0);
        }

        @Override
        public void onSelected() {
            if(listener != null) {
                listener.onSelectionChanged(true, this);
            }
        }

        @Override
        public void onDeselected() {
            if(listener != null) {
                listener.onSelectionChanged(false, this);
            }
        }

        public void setListener(SelectionListener<QuickActionHolder> listener) {
            this.listener = listener;
        }
    }

    /**
     * Only full changes and range removals trigger pruning; inserts, moves and item changes leave
     * stored states as they are.
     */
    private class ItemsObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            clearStaleStates();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            clearStaleStates();
        }
    }

    /**
     * Caches inflated action views in a list. obtainView takes the first cached view, or inflates
     * a new one when the list is empty. recycle appends without looking at capacity; capacity only
     * sets how many views each setLayoutResId call prefills.
     */
    private static class BoundedViewPool implements ViewPool {

        private final List<View> views;
        private final int capacity;
        private final Context context;
        private int layoutResId;

        public BoundedViewPool(Context context, int maxCachedViews) {
            views = new ArrayList<>(maxCachedViews);
            capacity = maxCachedViews;
            this.context = context;
        }

        @Override
        public View obtainView() {
            return views.size() >= 1 ? views.remove(0) : createView();
        }

        @Override
        public void recycle(View view) {
            views.add(view);
        }

        /**
         * createView inflates with this id, so the layout must be set before the pool hands out
         * newly created views. Each call adds capacity new views, e.g. 10 for the default pool.
         */
        @Override
        public void setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
            prefill(capacity);
        }

        private void prefill(int num) {
            for(int i = 0; i < num; i++) {
                views.add(createView());
            }
        }

        private View createView() {
            return LayoutInflater.from(context).inflate(layoutResId, null, false);
        }

        @Override
        public boolean hasAvailable() {
            return views.size() > 0;
        }
    }

    public interface ViewPool {
        View obtainView();
        void recycle(View view);
        void setLayoutResId(int layoutResId);
        boolean hasAvailable();
    }

    /**
     * Binds action i to a pooled ImageButton: the icon comes from imageResId, the click listener
     * is stored as the view tag, and the view id is set to the same resource id. getCount tells
     * the row how many buttons to fill.
     */
    public static class ActionsBinder implements ActionsSpec {

        private final List<QuickAction> actions;
        private final ViewPool viewPool;

        public ActionsBinder(List<QuickAction> actions, ViewPool viewPool) {
            this.actions = actions;
            this.viewPool = viewPool;
        }

        @Override
        public ViewPool getViewPool() {
            return viewPool;
        }

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public void bind(View view, int position) {
            ImageButton button = ((ImageButton) view);
            button.setImageResource(actions.get(position).imageResId);
            button.setTag(actions.get(position).listener);
            button.setId(actions.get(position).imageResId);
        }
    }

    /**
     * Icon resource and click listener for one action button. ActionsBinder reads the private
     * fields directly because both classes are nested in the same outer class.
     */
    public static class QuickAction {

        private int imageResId;
        private View.OnClickListener listener;

        public QuickAction(int imageResId, View.OnClickListener listener) {
            this.imageResId = imageResId;
            this.listener = listener;
        }
    }

}
