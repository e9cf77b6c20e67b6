/*
 * Shows meta thread rows in a RecyclerView with swipe quick actions, row selection and per-folder
 * colors. The adapter holds the current thread list and a serializable selection state. Holders
 * report taps back through the ThreadSelectionCallback methods, which update that state and pass
 * count changes to an optional listener. The view type comes from two appearance settings, and a
 * shared preferences listener rebinds every row when either of those keys changes. Each holder
 * binds its thread, then tints its row, and for avatar layouts its layered icon, from
 * configuration colors, or clears those tints when no colors exist.
 */
package ru.pelraro.fragments.adapter.metathreads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BannerEventListener;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.quickactions.ActionsSpec;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.ThreadListCallback;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.sound.SoundEffects;
import ru.pelraro.sound.SoundService;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.datastructures.HashStorage;

/**
 * Implements the selection and thread-list callbacks itself, so every holder it creates calls
 * straight back into this adapter to read edit mode and to change selection.
 */
public class MetaThreadsAdapter extends QuickActionsAdapter implements AdapterListeners.SelectionListener, ThreadSelectionCallback, ThreadListCallback {

    /**
     * Passed to every holder and used by the quick action click handlers built in createBinder.
     */
    private final ThreadActionListener actionListener;
    @Nullable
    private LogoutListener selectionListener;
    /**
     * Starts as an empty list, so getItemCount returns 0 until setMetaThreads supplies data.
     */
    private List<MetaThread> metaThreads;
    /**
     * Keyed by folder id; the call in bindHolder decides from it whether a bind sends a view
     * analytics event.
     */
    private HashStorage<Long> hashStorage = new HashStorage<>();
    // Shared preferences keep their listeners only weakly, so the adapter holds this one strongly.
    private SelectionPrefsListener prefsListener;

    /**
     * Replaced as a whole by restoreState, so code must not cache a reference to it.
     */
    private MetaThreadsAdapterState selectionState = new MetaThreadsAdapterState();

    public MetaThreadsAdapter(@NonNull Context context, @NonNull ThreadActionListener actionListener) {
        super(context);
        // Registered once per adapter. The listener holds the adapter only weakly, so a dropped
        // adapter can be collected, and the listener then unregisters itself on the next
        // preference change.
        subscribeToPreferences();
        metaThreads = Collections.emptyList();
        this.actionListener = actionListener;
    }

    private void subscribeToPreferences() {
        prefsListener = new SelectionPrefsListener(this);
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public void saveState(@NonNull Bundle state) {
        // The key must stay identical to the one read in restoreState, or restored state is
        // silently skipped.
        state.putSerializable("exta_meta_threads_save_state", selectionState);
    }

    public void restoreState(@NonNull Bundle state) {
        MetaThreadsAdapterState serializedState = (MetaThreadsAdapterState) state.getSerializable("exta_meta_threads_save_state");
        if (serializedState != null) {
            selectionState = serializedState;
            // The listener had no count for the restored state, so the change is reported from
            // zero; for example, a restored selection of 3 reports (0, 3).
            notifySelectionChanged(0, selectionState.getSelectionLength());
        }
    }

    public void setMetaThreads(@NonNull List<MetaThread> metaThreads) {
        this.metaThreads = metaThreads;
        // The length is read before syncing so the listener gets both the before and after counts.
        // Unlike setThreadSelected, this call notifies even when the two counts are equal.
        int selectionLength = selectionState.getSelectionLength();
        selectionState.syncWithNewMetaThreads(metaThreads);
        notifySelectionChanged(selectionLength, selectionState.getSelectionLength());
    }

    public void setSelectionListener(@Nullable LogoutListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public int getSelectedCount() {
        return selectionState.getSelectionLength();
    }

    /**
     * Changes nothing: counts the threads that are both unread and
     * selected in the current list.
     */
    public int countUnreadSelected() {
        // Walks only the current list, so a selected thread that is no longer in metaThreads is
        // not counted. For example, with three unread threads, two of them selected, plus one read
        // selected thread, the result is 2.
        int unreadSelected = 0;
        for (MetaThread thread : metaThreads) {
            if (thread.isUnread() && selectionState.isSelected(thread)) {
                unreadSelected++;
            }
        }
        return unreadSelected;
    }

    public void deselectAll() {
        // Captured before clearing, because after unselectAll the length is zero.
        int prevSelectionSize = selectionState.getSelectionLength();
        selectionState.unselectAll();
        // Rebinds every visible row so each holder's checkbox or icon drops its selected look. The
        // count change to 0 is reported afterwards.
        notifyDataSetChanged();
        notifySelectionChanged(prevSelectionSize, 0);
    }

    public List<MetaThread> getSelectedMetaThreads() {
        return selectionState.getSelectedMetaThreads();
    }

    @Override
    public int getItemViewType(int position) {
        // Bit 0: avatars shown, bit 1: snippets shown; matches the ViewHolderType order
        int typeRepresentation = 0;

        if (BaseSettingsActivity.showAvatars(getContext())) {
            typeRepresentation |= 1;
        }

        if (BaseSettingsActivity.showSnippets(getContext())) {
            typeRepresentation |= 1 << 1;
        }

        // The same value is returned for every position. For example, avatars on and snippets off
        // gives 1 (NO_SNIPPET_WITH_AVATAR), and both on gives 3 (FULL).
        return typeRepresentation;
    }

    @Override
    public View createContentView(ViewGroup parent, int viewType) {
        // viewType indexes ViewHolderType.values() directly, so the enum order must keep matching
        // the bit layout built in getItemViewType.
        return LayoutInflater.from(getContext()).inflate(ViewHolderType.values()[viewType].getLayoutResId(), null);
    }

    @Override
    public RecyclerView.ViewHolder createHolder(QuickActionView container, int viewType) {
        return createThreadHolder(container, viewType);
    }

    public BaseThreadHolder createThreadHolder(QuickActionView container, int viewType) {
        return ViewHolderType.values()[viewType].createHolder(container, getContext(), this, actionListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns holders built by ViewHolderType, all of
        // which extend BaseThreadHolder.
        bindHolder((BaseThreadHolder) holder, position);
    }


    public void bindHolder(BaseThreadHolder holder, int position) {
        // Lets the quick action base class bind its own part before the thread content is bound.
        super.onBindViewHolder(holder, position);
        MetaThread thread = metaThreads.get(position);
        holder.bindThread(thread);
        // Applied after bindThread on every bind, because a recycled holder still carries the
        // selected flag of the row it showed before.
        holder.setSelectedState(selectionState.isSelected(thread));
        // Only a positive answer from the storage sends an event, so rebinding the same unchanged
        // thread in the same folder does not count as another view.
        if (hashStorage.putIfHasNotEqualHash(thread.getFolderId(), thread.hashCode())) {
            sendViewAnalytics();
        }
    }


    @Analytics
    private void sendViewAnalytics() {
        Context context = getContext();
        LinkedHashMap<String, String> extraParams = new LinkedHashMap<>();
        // Contexts marked AnalyticsExempt skip tracking entirely; otherwise the event is sent with
        // an empty parameter map.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(context).track("MetaThread_View", extraParams);
        }
    }

    @Override
    public long getItemId(int position) {
        // The folder id doubles as the stable item id and, through getItemKey, as the quick action
        // key for the row.
        return metaThreads.get(position).getFolderId();
    }

    @Override
    public Object getItemKey(int position) {
        return getItemId(position);
    }

    @Override
    public ActionsSpec createBinder(final int position, ViewPool actionsPool) {
        // A new action list is built for each bind from the thread at that position, so the read
        // state is checked at bind time.
        return new ActionsBinder(buildActions(metaThreads.get(position)), actionsPool);
    }

    private List<QuickAction> buildActions(@NonNull final MetaThread thread) {
        // Delete is always first; mark-read is appended only for unread threads, so a row shows
        // one or two actions.
        List<QuickAction> quickActions = new ArrayList<>();
        quickActions.add(createDeleteAction(thread));
        if (thread.isUnread()) {
            quickActions.add(createMarkReadAction(thread));
        }
        return quickActions;
    }

    private QuickAction createDeleteAction(@NonNull final MetaThread thread) {
        return new QuickAction(R.drawable.ic_action_delete_contrast, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onMoveToBin(thread);
                }
            }
        });
    }

    private QuickAction createMarkReadAction(@NonNull final MetaThread thread) {
        return new QuickAction(R.drawable.ic_action_read_contrast, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onMarkRead(thread);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return metaThreads.size();
    }

    @Override
    public void setThreadSelected(@NonNull MetaThread thread, boolean selected) {
        // Counts are compared so that selecting an already selected thread notifies nobody. For
        // example, with 2 selected, selecting a new thread reports (2, 3), while selecting one of
        // the two again reports nothing.
        int prevSelectionSize = selectionState.getSelectionLength();
        if (selected) {
            selectionState.select(thread);
        } else {
            selectionState.unselect(thread);
        }
        int newSelectionSize = selectionState.getSelectionLength();
        if (prevSelectionSize != newSelectionSize) {
            notifySelectionChanged(prevSelectionSize, newSelectionSize);
        }
    }

    @Override
    public boolean isInEditMode() {
        return selectionState.isInEditMode();
    }

    private void notifySelectionChanged(int prevSelectionSize, int newSelectionSize) {
        // With no listener set, selection changes are kept in the state but reported nowhere.
        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(prevSelectionSize, newSelectionSize);
        }
    }

    @Override
    public void onSelectionChanged(boolean editMode) {
        // The flag stored here decides, through isInEditMode, whether a row tap toggles selection
        // or opens the thread.
        if (editMode) {
            selectionState.enterEditMode();
        } else {
            selectionState.leaveEditMode();
        }
    }

    /**
     * Keeps only a weak reference, so the adapter's strong field is what keeps this listener
     * alive, not the other way round.
     */
    private static class SelectionPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final WeakReference<MetaThreadsAdapter> adapterRef;

        SelectionPrefsListener(@NonNull MetaThreadsAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            MetaThreadsAdapter adapter = adapterRef.get();

            if (adapter != null) {
                // Only the two appearance keys change the result of getItemViewType. A full data
                // change makes RecyclerView ask for view types again and build holders with the
                // new layout.
                if ("prefs_key_appearance_avatar".equals(key) || "prefs_key_appearance_snippets".equals(key)) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The adapter has been collected, so the listener removes itself from the
                // preferences it was registered with.
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Constant order is the view type value: 0 has neither part, 1 has avatar, 2 has snippet, 3
     * has both. Reordering the constants breaks createContentView and createThreadHolder.
     */
    private enum ViewHolderType {
        NO_AVATAR_NO_SNIPPET(R.layout.no_avatar_no_snippet_meta_thread_layout) {
            @Override
            BaseThreadHolder createHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
                return new CheckboxOnlyHolder(container, context, adapterCallback, actionListener);
            }
        },
        NO_SNIPPET_WITH_AVATAR(R.layout.no_snippet_meta_thread_layout) {
            @Override
            BaseThreadHolder createHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
                return new AvatarHolder(container, context, adapterCallback, actionListener);
            }
        },
        NO_AVATAR_WITH_SNIPPET(R.layout.no_avatar_meta_thread_layout) {
            @Override
            BaseThreadHolder createHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
                return new CheckboxSnippetHolder(container, context, adapterCallback, actionListener);
            }
        },
        FULL(R.layout.full_meta_thread_layout) {
            @Override
            BaseThreadHolder createHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
                return new AvatarSnippetHolder(container, context, adapterCallback, actionListener);
            }
        };

        @LayoutRes
        private final int mLayoutResId;

        ViewHolderType(@LayoutRes int layoutResId) {
            mLayoutResId = layoutResId;
        }

        @LayoutRes
        int getLayoutResId() {
            return mLayoutResId;
        }

        abstract BaseThreadHolder createHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener);
    }

    /**
     * In layouts without an avatar, the checkbox is the selection control, and its checked state
     * follows setSelectedState.
     */
    private static class CheckboxOnlyHolder extends BaseThreadHolder {

        private final MetaThreadViewHolder rowBinder;

        @NonNull
        private CheckBox checkBox;

        CheckboxOnlyHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
            super(container, context, adapterCallback, actionListener);
            rowBinder = new MetaThreadViewHolder(container);
        }

        @Override
        protected void findViews() {
            checkBox = (CheckBox) itemView.findViewById(R.id.meta_thread_checkbox);
        }

        @Override
        protected void setListeners() {
            super.setListeners();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Routes the checkbox change through the shared path, which updates the row
                    // view, plays the sound and updates the adapter.
                    onSelectionChanged(isChecked);
                }
            });
        }

        @Override
        void setSelectedState(boolean selectedState) {
            super.setSelectedState(selectedState);
            checkBox.setChecked(selectedState);
        }

        @Override
        protected void bindContent() {
            rowBinder.bind(getContext(), getThread());
        }

        @Override
        protected void applyColors(@NonNull Configuration.MetaThreadColors threadColors) {
            // This layout has no icon, so only the row background is colored.
            rowBinder.applyBackgroundTo(ThreadColorMapper.forColors(threadColors));
        }

        @Override
        protected void unbindViews() {
            rowBinder.resetBackground();
        }
    }

    /**
     * In avatar layouts, the icon acts as the selection toggle, and its selected flag mirrors the
     * row's.
     */
    private static class AvatarHolder extends BaseThreadHolder {

        private final MetaThreadViewHolder rowBinder;

        @NonNull
        private ImageView icon;

        AvatarHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
            super(container, context, adapterCallback, actionListener);
            rowBinder = new MetaThreadViewHolder(container);
        }

        @Override
        protected void findViews() {
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }

        @Override
        protected void setListeners() {
            super.setListeners();
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles from the row's own selected flag, not from the adapter state, so it
                    // works whether or not edit mode is on.
                    onSelectionChanged(!isSelected());
                }
            });
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onSelectionChanged(!isSelected());
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        }

        @Override
        void setSelectedState(boolean selectedState) {
            super.setSelectedState(selectedState);
            icon.setSelected(selectedState);
        }

        @Override
        protected void bindContent() {
            // Folder ids missing from iconByFolder fall back to the default drawable. mutate gives
            // this row its own drawable state, so tinting it later does not recolor other rows
            // that load the same resource.
            final int defaultImage = R.drawable.ic_social_metathread;
            icon.setImageDrawable(itemView.getContext().getResources().getDrawable(
                    iconByFolder.get(getThread().getFolderId(), defaultImage)
            ).mutate());
            rowBinder.bind(getContext(), getThread());
        }

        @Override
        protected void applyColors(@NonNull Configuration.MetaThreadColors threadColors) {
            ThreadColorMapper colorMapper = ThreadColorMapper.forColors(threadColors);
            // The icon set in bindContent must be a LayerDrawable with both layer ids, or
            // applyIconColors throws.
            applyIconColors(colorMapper, icon.getDrawable());
            rowBinder.applyBackgroundTo(colorMapper);
        }

        @Override
        protected void unbindViews() {
            rowBinder.resetBackground();
            // Clears the tint left on the icon layers by an earlier bind, so a recycled row
            // without colors does not keep another folder's colors.
            clearIconLayers(icon.getDrawable());
        }
    }

    /**
     * Same checkbox-driven selection as CheckboxOnlyHolder, paired with the snippet layout.
     */
    private static class CheckboxSnippetHolder extends BaseThreadHolder {

        private final MetaThreadViewHolder rowBinder;

        @NonNull
        private CheckBox checkBox;

        CheckboxSnippetHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
            super(container, context, adapterCallback, actionListener);
            rowBinder = new MetaThreadViewHolder(container);
        }

        @Override
        protected void findViews() {
            checkBox = (CheckBox) itemView.findViewById(R.id.meta_thread_checkbox);
        }

        @Override
        protected void setListeners() {
            super.setListeners();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSelectionChanged(isChecked);
                }
            });
        }

        @Override
        void setSelectedState(boolean selectedState) {
            super.setSelectedState(selectedState);
            checkBox.setChecked(selectedState);
        }

        @Override
        protected void bindContent() {
            rowBinder.bind(getContext(), getThread());
        }

        @Override
        protected void applyColors(@NonNull Configuration.MetaThreadColors threadColors) {
            rowBinder.applyBackgroundTo(ThreadColorMapper.forColors(threadColors));
        }

        @Override
        protected void unbindViews() {
            rowBinder.resetBackground();
        }
    }

    /**
     * Same icon-driven selection and icon tinting as AvatarHolder, paired with the full layout.
     */
    private static class AvatarSnippetHolder extends BaseThreadHolder {

        private final MetaThreadViewHolder rowBinder;

        @NonNull
        private ImageView icon;

        AvatarSnippetHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
            super(container, context, adapterCallback, actionListener);
            rowBinder = new MetaThreadViewHolder(container);
        }

        @Override
        protected void findViews() {
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }

        @Override
        protected void setListeners() {
            super.setListeners();
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectionChanged(!isSelected());
                }
            });
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onSelectionChanged(!isSelected());
                    return true;
                }
            });
        }

        @Override
        void setSelectedState(boolean selectedState) {
            super.setSelectedState(selectedState);
            icon.setSelected(selectedState);
        }

        @Override
        protected void bindContent() {
            final int defaultImage = R.drawable.ic_social_metathread;
            icon.setImageDrawable(itemView.getContext().getResources().getDrawable(
                    iconByFolder.get(getThread().getFolderId(), defaultImage)
            ).mutate());
            rowBinder.bind(getContext(), getThread());
        }

        @Override
        protected void applyColors(@NonNull Configuration.MetaThreadColors threadColors) {
            ThreadColorMapper colorMapper = ThreadColorMapper.forColors(threadColors);
            applyIconColors(colorMapper, icon.getDrawable());
            rowBinder.applyBackgroundTo(colorMapper);
        }

        @Override
        protected void unbindViews() {
            rowBinder.resetBackground();
            clearIconLayers(icon.getDrawable());
        }
    }

    /**
     * The constructor runs findViews and then setListeners before any subclass field initializer
     * runs. So subclasses must assign their views in findViews, must not give those fields
     * initializers, and must not touch fields set in their own constructors, such as rowBinder,
     * from those two methods.
     */
    static abstract class BaseThreadHolder extends QuickActionHolder implements BannerEventListener {

        private final ConfigurationProvider2 configProvider;

        // Icons of the built-in meta thread folders, keyed by folder id
        static final LongSparseArray<Integer> iconByFolder = new LongSparseArray<>(3);

        static {
            // Exactly three folders get a dedicated icon; any other folder id takes the default.
            iconByFolder.put(500011L, R.drawable.ic_social_metathread);
            iconByFolder.put(500012L, R.drawable.ic_sales_metathread);
            iconByFolder.put(500013L, R.drawable.ic_mailings_metathread);
        }

        private int position = 0;
        private int swipeOffset = 0;
        /**
         * Null until the first bindThread call, so click handlers rely on the row having been
         * bound.
         */
        private MetaThread thread;
        private final Context context;
        private final ThreadSelectionCallback adapterCallback;
        private final ThreadActionListener actionListener;

        protected abstract void findViews();
        protected abstract void bindContent();
        protected abstract void applyColors(@NonNull Configuration.MetaThreadColors threadColors);
        protected abstract void unbindViews();

        BaseThreadHolder(@NonNull ViewGroup container, @NonNull Context context, @NonNull ThreadSelectionCallback adapterCallback, @NonNull ThreadActionListener actionListener) {
            super(container);
            configProvider = Locator.from(context).locate(ConfigurationProvider2.class);
            this.context = context;
            this.adapterCallback = adapterCallback;
            this.actionListener = actionListener;
            findViews();
            setListeners();
        }

        protected void setListeners() {
            // A long press toggles selection whether or not edit mode is on, which is how a first
            // row gets selected.
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onSelectionChanged(!isSelected());
                    return true;
                }
            });
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edit mode is read from the adapter at click time, so the same row switches
                    // behaviour as soon as edit mode changes.
                    if (adapterCallback.isInEditMode()) {
                        onSelectionChanged(!isSelected());
                    } else {
                        actionListener.onClick(thread);
                    }
                }
            });
        }


        void bindThread(@NonNull MetaThread thread) {
            // Stored before bindContent, because subclasses read it through getThread.
            this.thread = thread;
            bindContent();
            // Colors are looked up after bindContent, because avatar holders tint the drawable
            // that bindContent has just set. A null result clears the earlier tints instead.
            Configuration.MetaThreadColors metaThreadColors = configProvider.getConfiguration().getColorsForMetaThread(thread.getFolderId());
            if (metaThreadColors != null) {
                applyColors(metaThreadColors);
            } else {
                unbindViews();
            }
        }


        boolean isSelected() {
            // The selected flag lives on the content view, so it reflects the last
            // setSelectedState call made by bindHolder or by a user toggle.
            return contentView.isSelected();
        }

        void setSelectedState(boolean selectedState) {
            contentView.setSelected(selectedState);
        }

        protected void onSelectionChanged(boolean selected) {
            // The view is updated first for immediate feedback, then the sound plays, then the
            // adapter records the change and notifies only if the count moved.
            setSelectedState(selected);
            SoundService.getInstance(getContext()).play(SoundEffects.selectionSound());
            getAdapterCallback().setThreadSelected(getThread(), selected);
        }

        @NonNull
        MetaThread getThread() {
            return thread;
        }

        @NonNull
        Context getContext() {
            return context;
        }

        @NonNull
        ThreadSelectionCallback getAdapterCallback() {
            return adapterCallback;
        }

        @Override
        public void onBannerShown(int position) {
            this.position = position;
        }

        @Override
        public void onBannerClosed(int percentsHidden) {
            this.swipeOffset = percentsHidden;
        }

        @Override
        public void onSelected() {
            super.onSelected();
            // Forwards the opening of the quick action panel for the bound thread to the action
            // listener.
            actionListener.onActionsOpened(thread);
        }

        @Override
        public void onDeselected() {
            super.onDeselected();
            // Forwards the closing of the quick action panel for the bound thread to the action
            // listener.
            actionListener.onActionsClosed(thread);
        }

        static void applyIconColors(@NonNull ThreadColorMapper colorMapper, @NonNull Drawable icon) {
            // The precondition is a LayerDrawable; any other drawable throws ClassCastException
            // here.
            LayerDrawable layers = (LayerDrawable) icon;
            Drawable background = layers.findDrawableByLayerId(R.id.icon_bg);
            Drawable iconSymbol = layers.findDrawableByLayerId(R.id.metathread_icon);
            // Tints both layers with a single chained call on the mapper.
            colorMapper.tintBackground(background).tintIcon(iconSymbol);
        }

        static void clearIconLayers(@NonNull Drawable icon) {
            LayerDrawable layers = (LayerDrawable) icon;
            Drawable background = layers.findDrawableByLayerId(R.id.icon_bg);
            Drawable iconSymbol = layers.findDrawableByLayerId(R.id.metathread_icon);
            // Both layers are cleared separately, reversing the two tints set by applyIconColors.
            ThreadColorMapper.clearLayer(background);
            ThreadColorMapper.clearLayer(iconSymbol);
        }
    }
}
