/*
 * Drives a mail-list RecyclerView: it holds the current message list, binds each row through one
 * of four view strategies chosen from the avatar and snippet preferences, tracks checked rows, and
 * builds per-row quick actions. setMailMessages replaces the list and prunes the selection, then
 * onBindViewHolder goes through bindHolder and bindItem to the strategy's bindAllowed or
 * bindDenied, depending on a folder access check. Row clicks, long clicks and taps on the
 * selection area all update the shared StateList through setItemSelected and report old and new
 * counts to the LogoutListener. The strategy is first built when an observer registers and is
 * rebuilt whenever either appearance preference changes, so holder creation and binding need an
 * observer to be registered first.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.pelraro.ImageLoader;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.QuickActionClickListenerFactory;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedRoundedImageView;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.fragments.view.quickactions.ActionsSpec;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.ThreadListCallback;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sound.SoundEffects;
import ru.pelraro.sound.SoundService;
import ru.pelraro.util.DateFormatter;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoaderFacade;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.StringCodec;

/**
 * Generic base adapter: V is the mail item type and T the per-row view bundle that subclasses
 * create in createContentHolder; subclasses also decide which item gets header highlighting
 * through createHeaderMatcher.
 */
@LogConfig(logLevel = Level.V, logTag = "BaseMailMessagesAdapter")
@SuppressLint("FieldGetter")
public abstract class BaseMailMessagesAdapter<V extends MailItem<?>, T extends ItemViews> extends QuickActionsAdapter implements AdapterListeners.SelectionListener, ThreadListCallback {

    private static final Log log = Log.getLog(BaseMailMessagesAdapter.class);
    private final LayoutInflater layoutInflater;
    /**
     * Caches formatted dates and avatar URLs across binds for the life of this adapter; entries
     * are never evicted here.
     */
    private ViewTextCache textCache = new ViewTextCache();
    /**
     * Backing list for every position-based lookup; setMailMessages stores the caller's list
     * reference itself, and getMailItems hands that same reference back out.
     */
    private List<V> mailItems = new ArrayList<V>();
    /**
     * Receives row clicks only outside selection mode; it may stay null, and clicks are then
     * dropped after the selection is cleared.
     */
    private AdClickCallback<ItemHolder> listener;
    private final ActionBuilder actionBuilder;
    /**
     * Read once in the constructor, so buildActions offers archive or delete according to the
     * folder that was current when the adapter was built.
     */
    private boolean showArchive;

    /**
     * In selection mode the tap toggles the row, and holder.animate ends up true if the selection
     * was non-empty either before or after the toggle. For example, with 0 selected the first
     * check stays false, the toggle makes the count 1, and the second check sets animate to true;
     * bindSelection consumes the flag on the rebind that notifyItemChanged schedules.
     */
    private final AdClickCallback<ItemHolder<ItemViews, V>> itemClickHandler = new AdClickCallback<ItemHolder<ItemViews, V>>() {
        @Override
        public void onClick(ItemHolder<ItemViews, V> itemHolder) {
            if (inSelectionMode) {
                itemHolder.animate = state.mSelected > 0;
                toggleItem(itemHolder);
                SoundService.from(getContext()).play(SoundEffects.selection());
                if (!itemHolder.animate) {
                    itemHolder.animate = state.mSelected > 0;
                }
            } else {
                clearSelection();
                PerformanceMonitor.getInstance(context).getNewMessageTrace().start();
                if (listener != null) {
                    listener.onClick(itemHolder);
                }
            }
        }
    };

    /**
     * A long press toggles the tapped row after clearSelection and always requests an animated
     * check-state change on the following bind.
     */
    private final AdClickCallback<ItemHolder> itemLongClickHandler = new AdClickCallback<ItemHolder>() {
        @Override
        public void onClick(ItemHolder itemHolder) {
            clearSelection();
            toggleItem(itemHolder);
            SoundService.from(getContext()).play(SoundEffects.selection());
            itemHolder.animate = true;
        }
    };

    private final Context context;
    private final LogoutListener selectionCallback;
    /**
     * Set by onSelectionChanged(boolean) and forced on by applyState; itemClickHandler reads it to
     * choose between toggling and opening.
     */
    private boolean inSelectionMode;
    /**
     * Current selection map; applyState may swap in a restored instance, and getState exposes it
     * directly.
     */
    private StateList state;
    private final float avatarClickExtent;
    private int headerPosition;
    /**
     * Select-all mode: while true, bindSelection selects any bound item that has no entry in the
     * state yet. setItemSelected turns it off when the count falls from non-zero to zero.
     */
    private boolean selectionActive;
    /**
     * Must be set before buildActions runs for a non-null item, because every action listener is
     * created through it.
     */
    private QuickActionClickListenerFactory mailboxCallback;

    /**
     * Only the avatar and snippet keys matter here: either one can change currentViewType, so the
     * strategy is rebuilt and every row rebound, and getItemViewType then reports the new type for
     * every position.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("prefs_key_appearance_avatar".equals(key) || "prefs_key_appearance_snippets".equals(key)) {
                clearStaleStates();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Default matcher accepts no item, so no row gets header highlighting until setHeaderInfo
     * supplies a real matcher.
     */
    private HeaderMatcher<V> headerMatcher = new NoMatchHeaderMatcher<V>();
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onItemClick(view);
        }
    };

    /**
     * The selection area carries two tags from bindSelection: the bound item, and the row view,
     * whose own R.id.mail_list tag holds the adapter position written by tagPosition. The toggle
     * reads the current state, plays the sound, reports the count change, and then refreshes just
     * that position.
     */
    private void onItemClick(View view) {
        V item = (V) view.getTag();
        int oldCount = state.mSelected;
        setItemSelected(item, !state.isSelected(item.getId()), false);
        int currentCount = state.mSelected;
        SoundService.from(getContext()).play(SoundEffects.selection());
        selectionCallback.onSelectionCountChanged(oldCount, currentCount);
        View holderSource = (View) view.getTag(R.id.mail_list);
        notifyItemChanged((int) holderSource.getTag(R.id.mail_list));
    }

    /**
     * A long press on the selection area behaves exactly like a tap there and consumes the event,
     * so the row's own long-click handler does not also fire.
     */
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            onItemClick(view);
            return true;
        }
    };
    private ImageLoader avatarLoaderFactory;
    /**
     * Holds the strategy for the current view type; it stays null until clearStaleStates first
     * runs, and binding, holder creation, inflation and getItemViewType all go through it.
     */
    private BaseMailMessagesAdapter<V, T>.ViewStrategy<? extends ItemHolder> strategy;

    public BaseMailMessagesAdapter(Context context, LogoutListener selectionCallback) {
        super(context);
        this.context = context;
        this.selectionCallback = selectionCallback;
        layoutInflater = LayoutInflater.from(this.context);
        // Stable ids come from getGeneratedId(), an Integer that getItemId unboxes. Items must
        // therefore supply an Integer there.
        this.setHasStableIds(true);
        // Starts with an empty selection, and restoreState or applyState can replace it later.
        state = new StateList();
        CommonDataManager dataManager = CommonDataManager.from(context);
        actionBuilder = new ActionBuilderImpl<>(context, dataManager);

        avatarLoaderFactory = ImageLoader.from(getContext());
        avatarClickExtent = this.context.getResources().getDimensionPixelSize(R.dimen.avatar_click_extention);
        // Evaluated only here; later folder changes reach this adapter only if a new instance is
        // built.
        showArchive = dataManager.showArchiveActionInCurrentFolder();
    }

    /**
     * Each observer registration hooks the preference listener and rebuilds the strategy, which is
     * how the first strategy gets created.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        clearStaleStates();
    }

    /**
     * Rebuilds the strategy from the current preferences and logs the resulting mode as two flags.
     * For example, avatars on and snippets off give view type 1, logged as Avatars "true" and
     * Snippets "false". Nothing is logged when the context implements AnalyticsExempt.
     */
    @Analytics
    void clearStaleStates() {
        strategy = createStrategy();
        Context context = getContext();
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("Avatars", String.valueOf(isAvatarMode()));
        data.put("Snippets", String.valueOf(isSnippetMode()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("MessageList_State", data);
        }
    }

    /**
     * Bit 0 of the view type: true for type 1 (avatars only) and type 3 (avatars with snippets).
     */
    @Keep
    private boolean isAvatarMode() {
        return currentViewType() == 1 || currentViewType() == 3;
    }

    /**
     * Bit 1 of the view type: true for type 2 (snippets only) and type 3.
     */
    @Keep
    private boolean isSnippetMode() {
        return currentViewType() == 2 || currentViewType() == 3;
    }

    /**
     * Removes the preference hook that registerAdapterDataObserver added, so preference changes
     * stop rebuilding the strategy.
     */
    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Maps the two-bit view type to a strategy through the overridable factory methods.
     * currentViewType only yields 0 to 3, so the default branch is not reached by the computation
     * shown.
     */
    ViewStrategy<? extends ItemHolder> createStrategy() {
        switch (currentViewType()) {
        case 0:
            return createPlainStrategy();
        case 1:
            return createAvatarStrategy();
        case 2:
            return createSnippetStrategy();
        case 3:
            return createAvatarSnippetStrategy();
        default:
            throw new IllegalArgumentException("wrong view type - " + currentViewType());
        }
    }

    // bit 0: avatars shown, bit 1: snippets shown
    int currentViewType() {
        // For example, avatars shown with snippets hidden gives 1 + (0 << 1) = 1, and both shown
        // gives 1 + (1 << 1) = 3.
        int avatars = BaseSettingsActivity.isAvatarsShown(context) ? 1 : 0;
        int snippets = BaseSettingsActivity.isSnippetsShown(context) ? 1 : 0;
        return avatars + (snippets << 1);
    }

    /**
     * The four factory methods let subclasses substitute their own strategy for any view type.
     */
    protected ViewStrategy<? extends ItemHolder> createAvatarStrategy() {
        return new AvatarStrategy();
    }

    protected ViewStrategy<? extends ItemHolder> createPlainStrategy() {
        return new PlainStrategy();
    }

    protected ViewStrategy<? extends ItemHolder> createAvatarSnippetStrategy() {
        return new AvatarSnippetStrategy();
    }

    protected ViewStrategy<? extends ItemHolder> createSnippetStrategy() {
        return new SnippetStrategy();
    }

    @Override
    public RecyclerView.ViewHolder createHolder(QuickActionView quickActionView, int oppositeViewType) {
        return createItemHolder(quickActionView, oppositeViewType);
    }

    public ItemHolder<T, V> createItemHolder(QuickActionView quickActionView, int oppositeViewType) {
        return createHolderWith(quickActionView, strategy);
    }

    @Override
    public View createContentView(ViewGroup parent, int oppositeViewType) {
        return inflateItemView();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemHolder) holder, position);
    }

    /**
     * Lets the base quick-action adapter bind its part first, then binds the mail content through
     * the current strategy.
     */
    public void bindHolder(ItemHolder<T, V> holder, int position) {
        log.d("bindView " + position);
        super.onBindViewHolder(holder, position);
        final V item = getItemState(position);
        bindItem(holder.itemView, holder, item, position, (ViewStrategy) strategy);
    }

    @Override
    public ActionsSpec createBinder(int position, QuickActionsAdapter.ViewPool viewPool) {
        final V item = getItemState(position);
        return new ActionsBinder(buildActions(item), getViewPool());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ItemHolder) holder);
    }

    /**
     * Lets the base adapter recycle first, then lets the strategy release row resources such as
     * the avatar image.
     */
    public void recycleHolder(ItemHolder<T, V> holder) {
        super.onViewRecycled(holder);
        recycleItem(holder, (ViewStrategy) strategy);
    }

    /**
     * Chooses the full or the restricted binding depending on whether the item's folder passes the
     * access check.
     */
    protected <H extends ItemHolder<T, V>> void bindItem(View view, H holder, V item, int position, ViewStrategy<H> viewStrategy) {
        if (hasAccess(item)) {
            viewStrategy.bindAllowed(view, holder, item, position);
        } else {
            viewStrategy.bindDenied(view, holder, item, position);
        }
    }

    protected <H extends ItemHolder<T, V>> void recycleItem(H holder, ViewStrategy<H> strategy) {
        strategy.clearHolder(holder);
    }

    /**
     * Builds the check for the item's folder with withPendingAccessCheck and switches off the
     * authorized and PIN checks. An AccessibilityException from performChecks means no access; any
     * other exception propagates to the caller.
     */
    protected boolean hasAccess(final V item) {
        boolean hasAccess = false;
        try {
            actionBuilder.withPendingAccessCheck(item.getFolderId()).withoutAuthorizedAccessCheck().withoutPinAccessCheck().performChecks();
            hasAccess = true;
        } catch (AccessibilityException e) {
        }
        return hasAccess;
    }

    /**
     * Creation and wiring are separate steps: the strategy builds the holder, then initHolder
     * attaches click listeners and looks up the extra views that the mode needs.
     */
    private ItemHolder<T, V> createHolderWith(ViewGroup parent, ViewStrategy viewStrategy) {
        ItemHolder<T, V> holder = viewStrategy.createHolder(parent);
        viewStrategy.initHolder(holder, parent);
        return holder;
    }


    /**
     * Tells the base adapter which holders belong to this adapter.
     */
    public boolean isOwnHolder(QuickActionHolder holder) {
        return holder instanceof ItemHolder;
    }

    public V getItemState(int position) {
        return mailItems.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        return getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return strategy.viewType();
    }

    private View inflateItemView() {
        return layoutInflater.inflate(strategy.layoutId(), null);
    }

    /**
     * True only when the id has no entry at all, so an item that was explicitly deselected, and so
     * stored with selected false, does not count as missing.
     */
    private boolean isMissing(Comparable<?> id) {
        return state.get(id) == null;
    }

    @Override
    public int getItemCount() {
        return mailItems.size();
    }

    @Override
    public long getItemId(int position) {
        return getItemState(position).getGeneratedId();
    }

    /**
     * Linear scan comparing ids with equals; returns the first match, or null when no item has
     * that id.
     */
    public V findItem(Comparable<?> id) {
        V res = null;
        for (V m : mailItems) {
            if (m.getId().equals(id)) {
                res = m;
                break;
            }
        }
        return res;
    }

    /**
     * Swaps in a fresh empty list and rebinds; the selection state is left as it was.
     */
    public void clearItems() {
        log.d("clear");
        mailItems = null;
        mailItems = new ArrayList<V>();
        notifyDataSetChanged();
    }

    @Override
    public void onSelectionChanged(boolean inSelectionMode) {
        this.inSelectionMode = inSelectionMode;
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    private void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    /**
     * Turns select-all mode on before applying, so any item without an entry in the restored map
     * is selected when it binds. The flag stays on even if applyState refuses the state.
     */
    public boolean restoreState(StateList state) {
        setSelectionActive(true);
        return applyState(state);
    }

    public List<Comparable<?>> getSelectedIds() {
        return state.collect(true);
    }

    /**
     * Returns the live StateList, not a snapshot, so later selection changes show through it.
     */
    public Serializable getState() {
        return state;
    }

    /**
     * Refuses to apply while there are no items. Otherwise it swaps in the given state, enters
     * selection mode and reports a change from 0 to the restored count.
     */
    public boolean applyState(StateList state) {
        if (mailItems == null || mailItems.isEmpty()) {
            return false;
        }
        this.state = state;
        inSelectionMode = true;
        headerPosition = 0;
        selectionCallback.onSelectionCountChanged(0, this.state.mSelected);
        return true;
    }

    /**
     * The log line dereferences the new list, so a null argument throws before anything is
     * replaced. The selection is pruned before notifyDataSetChanged, so rebinding already sees the
     * pruned state. The use-case event is logged only for a non-empty list and only outside
     * AnalyticsExempt contexts.
     */
    @UseCaseAnalytics
    public void setMailMessages(List<V> mailMessages) {
        log.d("setMailMessages size = " + mailMessages.size() + ", current mMailItems size = " + mailItems.size());
        mailItems = mailMessages;
        pruneSelection();
        notifyDataSetChanged();

        Context context = getContext();
        EmptyStateChecker checker=  new EmptyStateChecker();
        String useCaseState = checker.checkEmpty(mailMessages);
        boolean isEmpty = checker.isEmpty();

        if(!(context instanceof AnalyticsExempt)&&!isEmpty){
            AnalyticsTracker.from(context).logUseCase(MailListUseCase.ADAPTER_SETMAILITEMS, useCaseState);
        }
    }

    /**
     * Drops selected ids that no longer appear in the list; entries with selected false are kept.
     * For example, with a and b selected and a new list holding a and c, b is removed, the count
     * goes from 2 to 1, and the callback receives (2, 1). The callback is skipped when nothing was
     * removed.
     */
    private void pruneSelection() {
        Set<Comparable<?>> ids = new HashSet<Comparable<?>>();
        for (V mMailMessage : mailItems) {
            ids.add(mMailMessage.getId());
        }

        int oldSize = state.mSelected;
        List<Comparable<?>> selectedIds = state.collect(true);
        for (Comparable<?> selectedId : selectedIds) {
            if (!ids.contains(selectedId)) {
                state.remove(selectedId);
            }
        }

        if (oldSize != state.mSelected) {
            selectionCallback.onSelectionCountChanged(oldSize, state.mSelected);
        }
    }

    /**
     * Decides from select-all mode rather than from the count, so with a partial manual selection
     * a call selects everything.
     */
    public void toggleSelectAll() {
        if (isSelectionActive()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void deselectAll() {
        setAllSelected(false);
    }

    /**
     * Rebinds every row before reporting the count change to the selection callback.
     */
    private void setAllSelected(boolean selected) {
        int oldSize = state.mSelected;
        applySelectAll(selected);
        notifyDataSetChanged();
        selectionCallback.onSelectionCountChanged(oldSize, state.mSelected);
    }

    /**
     * Selecting marks every listed item. Deselecting clears the whole map, including explicit
     * deselections, and because select-all mode is also off, no item is auto-selected on its next
     * bind.
     */
    public void applySelectAll(boolean selected) {
        setSelectionActive(selected);
        if (selected) {
            for (V mailItem : mailItems) {
                setItemSelected(mailItem, selected, false);
            }
        } else {
            state.clear();
        }
    }

    /**
     * Ignores items that are not in the current list (matched with equals). When a deselect brings
     * the count from non-zero to zero, select-all mode ends; for example, after select-all on
     * three items, unchecking the third one takes the count from 1 to 0 and turns the mode off.
     * With notify false the caller must report the count change itself, but
     * onSelectionChanged(int, int) runs in both cases.
     */
    public void setItemSelected(V item, boolean selected, boolean notify) {
        if (!mailItems.contains(item)) {
            return;
        }
        int oldCount = state.mSelected;
        state.select(item.getId(), selected);
        int newCount = state.mSelected;
        if (oldCount != 0 && newCount == 0 && isSelectionActive()) {
            setSelectionActive(false);
        }
        if (notify) {
            notifyDataSetChanged();
            selectionCallback.onSelectionCountChanged(oldCount, newCount);
        }
        onSelectionChanged(oldCount, newCount);
    }

    @Override
    public int getSelectedCount() {
        return state.mSelected;
    }

    /**
     * Returns the selected items in list order; selected ids with no matching item are skipped.
     */
    public List<V> getSelectedItems() {
        List<V> items = new ArrayList<V>();
        for (V m : mailItems) {
            if (state.isSelected(m.getId())) {
                items.add(m);
            }
        }
        return items;
    }

    /**
     * Action order is: archive or delete, spam or not-spam, move, flag toggle, read toggle.
     * notInInbox is true for outbox items or items with a send date. For example, a flagged unread
     * message in the spam folder with showArchive on gives archive, not-spam, move, FLAG_UNSET and
     * UNREAD_UNSET, which is five actions. A null item gives an empty list.
     */
    List<QuickAction> buildActions(V item) {
        List<QuickAction> actions = new ArrayList<QuickAction>();
        if (item != null) {
            Comparable<?> id = item.getId();
            assert id != null;
            boolean notInInbox = MailBoxFolder.isOutbox(item.getFolderId()) || item.getSendDate() > 0;
            if (showArchive && !notInInbox) {
                actions.add(new QuickAction(R.drawable.ic_action_archive_contrast, (mailboxCallback.createArchiveListener(id))));
            } else {
                actions.add(new QuickAction(R.drawable.ic_action_delete_contrast, (mailboxCallback.createTrashListener(id))));
            }
            if (!isSpecialFolder(item) && !notInInbox) {
                long folderId = item.getFolderId();
                // spam folder: offer "not spam" instead of "spam"
                if (folderId == MailBoxFolder.FOLDER_ID_SPAM) {
                    actions.add(new QuickAction(R.drawable.ic_action_unspam_contrast, (mailboxCallback.createNoSpamListener(id))));
                } else {
                    actions.add(new QuickAction(R.drawable.ic_action_spam_contrast, (mailboxCallback.createSpamListener(id))));
                }
            }
            if (!notInInbox) {
                actions.add(new QuickAction(R.drawable.ic_action_move_contrast, (mailboxCallback.createMoveListener(id))));
            }
            if (item.isFlagged()) {
                actions.add(new QuickAction(R.drawable.ic_action_flag_contrast, (mailboxCallback.createMarkOperationListener(MarkOperation.FLAG_UNSET, id))));
            } else {
                actions.add(new QuickAction(R.drawable.ic_action_flag_contrast, (mailboxCallback.createMarkOperationListener(MarkOperation.FLAG_SET, id))));
            }
            if (item.isUnread()) {
                actions.add(new QuickAction(R.drawable.ic_action_read_contrast, (mailboxCallback.createAlternateMarkOperationListener(MarkOperation.UNREAD_UNSET, id))));
            } else {
                actions.add(new QuickAction(R.drawable.ic_action_read_contrast, (mailboxCallback.createAlternateMarkOperationListener(MarkOperation.UNREAD_SET, id))));
            }
        }
        return actions;
    }

    /**
     * For sent, drafts and outbox items the rows show the recipient, so every getSender* helper
     * below switches from the From field to the To field.
     */
    private boolean isSpecialFolder(V item) {
        long folderId = item.getFolderId();
        return folderId == MailBoxFolder.FOLDER_ID_SENT || folderId == MailBoxFolder.FOLDER_ID_DRAFTS || MailBoxFolder.isOutbox(folderId);
    }

    public void setListener(AdClickCallback listener) {
        this.listener = listener;
    }

    public void setMailboxCallback(QuickActionClickListenerFactory mailboxCallback) {
        this.mailboxCallback = mailboxCallback;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public List<V> getMailItems() {
        return mailItems;
    }

    /**
     * Same toggle as onItemClick, but it refreshes the holder's current adapter position instead
     * of a stored tag.
     */
    public void toggleItem(ItemHolder<ItemViews, V> holder) {
        int oldCount = getSelectedCount();
        setItemSelected(holder.item, !state.isSelected(holder.item.getId()), false);
        int currentCount = getSelectedCount();
        selectionCallback.onSelectionCountChanged(oldCount, currentCount);
        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * Header highlighting is applied only while nothing is selected, so when a header item is
     * present and the count crosses zero in either direction (for example 0 to 1), every row is
     * rebound so that highlight appears or disappears.
     */
    public void onSelectionChanged(int oldSize, int newSize) {
        if (findMatchPosition() > -1) {
            if (oldSize == 0 || newSize == 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the index of the first item the header matcher accepts, or -1 when no item matches.
     */
    private int findMatchPosition() {
        int index = -1;
        for (int i = 0; i < mailItems.size(); i++) {
            final V item = mailItems.get(i);
            if (headerMatcher.isMatches(item)) {
                index = i;
                break;
            }
        }
        return index;
    }

    String getSenderName(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getName() : item.getParsedFrom().getName();
    }

    String getSenderEmail(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getEmail() : item.getParsedFrom().getEmail();
    }

    List<String> getSenderEmails(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getEmails() : item.getParsedFrom().getEmails();
    }

    /**
     * Concise address text for the row, from the To field for special folders and from the From
     * field otherwise; bindAddress decodes it before display.
     */
    String getSenderAddresses(V item) {
        return isSpecialFolder(item) ? item.getParsedTo().getAddrsConcise(getContext()) : item.getParsedFrom().getAddrsConcise(getContext());
    }

    protected ImageLoaderFacade getAvatarLoader(String avatarEmail) {
        return avatarLoaderFactory.forEmail(avatarEmail);
    }

    /**
     * A null header info restores the match-nothing matcher; either way every row is rebound so
     * the highlight follows the new matcher.
     */
    public final void setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
        if (headerInfo == null) {
            headerMatcher = new NoMatchHeaderMatcher<V>();
        } else {
            headerMatcher = createHeaderMatcher(headerInfo);
        }
        notifyDataSetChanged();
    }

    protected abstract HeaderMatcher<V> createHeaderMatcher(MailViewFragment.HeaderInfo<?> headerInfo);

    /**
     * Builds the row's view bundle T; every strategy's createHolder calls it with the inflated
     * row.
     */
    protected abstract T createContentHolder(ViewGroup listItemView);

    /**
     * Row holder: target is the view bundle, item is the last bound item, set by storeItem, and
     * flagged remembers the last bound flag so that bindFlag can spot a change. animate is a
     * one-shot request consumed by bindSelection; position and indent are recorded from banner
     * callbacks.
     */
    public static class ItemHolder<T extends ItemViews, V extends MailItem<?>> extends QuickActionHolder implements View.OnClickListener, View.OnLongClickListener, BannerEventListener {
        final T target;
        V item;
        final AdClickCallback clickListener;
        final AdClickCallback longClickListener;
        boolean flagged;
        String displayText;
        boolean animate;
        private int position;
        private int indent;

        ItemHolder(ViewGroup contentView, T target, AdClickCallback clickListener, AdClickCallback longClickListener) {
            super(contentView);
            this.target = target;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        @Override
        public String toString() {
            return displayText;
        }

        /**
         * Both click kinds go to the adapter-level handlers supplied at construction; a long click
         * always consumes the event.
         */
        @Override
        public void onClick(View v) {
            clickListener.onClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            longClickListener.onClick(this);
            return true;
        }

        public V getItem() {
            return item;
        }

        public int getBannerPosition() {
            return position;
        }

        @Override
        public void onBannerShown(int position) {
            this.position = position;
        }

        @Override
        public void onBannerClosed(int size) {
            indent = size;

        }
    }

    public static class AvatarHolder<T extends ItemViews, V extends MailItem<?>> extends ItemHolder<T, V> {

        /**
         * The avatar image view; AvatarBaseStrategy looks it up in initHolder and clears it when
         * the holder is recycled.
         */
        FramedImageView checkbox;

        AvatarHolder(ViewGroup contentView, T views, AdClickCallback clickListener, AdClickCallback longClickListener) {
            super(contentView, views, clickListener, longClickListener);
        }

    }

    public static class SnippetHolder<T extends ItemViews, V extends MailItem<?>> extends ItemHolder<T, V> {

        TextView snippetView;

        SnippetHolder(ViewGroup contentView, T views, AdClickCallback clickListener, AdClickCallback longClickListener) {
            super(contentView, views, clickListener, longClickListener);
        }

    }

    public static class AvatarSnippetHolder<T extends ItemViews, V extends MailItem<?>> extends AvatarHolder<T, V> {

        TextView snippetView;

        AvatarSnippetHolder(ViewGroup contentView, T views, AdClickCallback clickListener, AdClickCallback longClickListener) {
            super(contentView, views, clickListener, longClickListener);
        }

    }

    /**
     * Serializable selection map keyed by item id. Because it is a TreeMap, all ids in one map
     * must be mutually comparable. mSelected counts entries whose flag is true and is changed only
     * when a flag actually flips or a selected entry is removed.
     */
    public static class StateList implements Serializable {


        private static final long serialVersionUID = 4266066081849642002L;
        private final TreeMap<Comparable<?>, SelectionFlag> mStateMap;
        private int mSelected;

        public StateList() {
            mStateMap = new TreeMap<Comparable<?>, SelectionFlag>();
        }

        /**
         * Returns the ids whose flag equals the argument, in ascending key order. For example,
         * with a selected, b deselected and c selected, collect(true) gives [a, c].
         */
        public List<Comparable<?>> collect(final boolean selected) {
            return collectEntries(new EntryExtractor<Comparable<?>>() {
                @Override
                public Comparable<?> extract(Map.Entry<Comparable<?>, SelectionFlag> entry) {
                    return selectedKey(entry);
                }

                public Comparable<?> selectedKey(Map.Entry<Comparable<?>, SelectionFlag> entry) {
                    return entry.getValue().selected == selected ? entry.getKey() : null;
                }
            });
        }

        /**
         * Walks every entry in key order; a null from the extractor means the entry is skipped.
         */
        private <T> List<T> collectEntries(EntryExtractor<T> extractor) {
            List<T> found = new ArrayList<T>();
            for (Map.Entry<Comparable<?>, SelectionFlag> entry : mStateMap.entrySet()) {
                T extracted = extractor.extract(entry);
                if (extracted != null) {
                    found.add(extracted);
                }
            }
            return found;
        }

        /**
         * A new flag starts as false, so select(id, false) on an unknown id adds an entry without
         * changing the count. select(id, true) on that id then raises the count by one, and
         * repeating it changes nothing.
         */
        public void select(Comparable<?> id, boolean selected) {
            SelectionFlag flag = mStateMap.get(id);
            if (flag == null) {
                flag = new SelectionFlag();
            }
            if (flag.selected != selected) {
                mSelected += selected ? 1 : -1;
            }
            flag.selected = selected;
            mStateMap.put(id, flag);
        }

        public SelectionFlag get(Comparable<?> key) {
            return mStateMap.get(key);
        }

        public void clear() {
            mStateMap.clear();
            mSelected = 0;
        }

        /**
         * Lowers the count only when the removed entry was selected; an unknown key returns null
         * and leaves the count unchanged.
         */
        public SelectionFlag remove(Object key) {
            SelectionFlag flag = mStateMap.remove(key);
            if (flag != null) {
                mSelected += flag.selected ? -1 : 0;
            }
            return flag;
        }

        /**
         * Ids with no entry count as not selected.
         */
        public boolean isSelected(Comparable<?> id) {
            SelectionFlag flag = mStateMap.get(id);
            return flag == null ? false : flag.selected;
        }

        private interface EntryExtractor<T> {
            T extract(Map.Entry<Comparable<?>, SelectionFlag> entry);
        }


    }

    /**
     * Mutable flag shared by reference with the map, so StateList.select updates it in place
     * before storing it again.
     */
    static class SelectionFlag implements Serializable {

        private static final long serialVersionUID = -5445174656769432568L;

        boolean selected;

    }

    /**
     * View type 0: the base row layout with no avatar or snippet, and nothing to release on
     * recycle.
     */
    class PlainStrategy extends ViewStrategy<ItemHolder<T, V>> {

        @Override
        int viewType() {
            return 0;
        }

        @Override
        int layoutId() {
            return R.layout.mail_list_item;
        }

        @Override
        ItemHolder<T, V> createHolder(ViewGroup listItemView) {
            return new ItemHolder<T, V>(listItemView, createContentHolder(listItemView), itemClickHandler, itemLongClickHandler);
        }

        @Override
        public void clearHolder(ItemHolder<T, V> holder) {
        }

    }

    /**
     * Common binding for the avatar modes. A row whose sender field lists several addresses gets
     * the conversation image; otherwise the avatar for the single sender is loaded. Denied rows
     * show the access-denied icon instead.
     */
    abstract class AvatarBaseStrategy<H extends AvatarHolder<T, V>> extends ViewStrategy<H> {

        @Override
        void initHolder(H holder, View listItemView) {
            super.initHolder(holder, listItemView);
            holder.checkbox = (FramedImageView) listItemView.findViewById(R.id.checkbox);
            holder.checkbox.initFrame();
        }

        @Override
        public void clearHolder(H holder) {
            holder.checkbox.setImageDrawable(null);
        }

        @Override
        void bindAllowed(View view, H holder, V item, int position) {
            super.bindAllowed(view, holder, item, position);
            if (getSenderEmails(item).size() > 1) {
                holder.checkbox.setImageResource(R.drawable.avatar_conversation);
            } else {
                loadAvatar(holder, item);
            }
            tintAvatarBackground(holder);
        }

        @Override
        void bindDenied(View view, H holder, V item, int position) {
            super.bindDenied(view, holder, item, position);
            holder.checkbox.setImageResource(R.drawable.ic_list_access_denied_small);
        }

        /**
         * The avatar URL is cached by sender name, email and the loader's avatar size, so
         * rebinding the same sender does not rebuild the URL.
         */
        void loadAvatar(H holder, V item) {
            String senderEmail = getSenderEmail(item);
            String senderName = getSenderName(item);
            ImageLoaderFacade avatarLoader = getAvatarLoader(senderEmail);
            String avatarUrl = textCache.getAvatarUrl(getContext(), senderName, senderEmail, avatarLoader.getAvatarSize());

            avatarLoader.showAvatarWithFallback(holder.checkbox, senderName, context, avatarUrl);
        }

        private void tintAvatarBackground(H holder) {
            int lightGray = holder.checkbox.getResources().getColor(R.color.light_gray);
            ImageTinter.of(holder.checkbox, lightGray).apply();
        }

        /**
         * Avatar layouts must use a CheckedRoundedImageView as the selection area, because the
         * check state is drawn there with an optional animation instead of on the plain checkbox.
         */
        @Override
        void bindCheckState(View view, H holder, V item, boolean animate) {
            ((CheckedRoundedImageView) holder.target.selectionArea).setCheckedAnimated(state.isSelected(item.getId()), animate);
        }
    }

    /**
     * View type 1: avatar layout without a snippet.
     */
    class AvatarStrategy extends AvatarBaseStrategy<AvatarHolder<T, V>> {

        @Override
        int viewType() {
            return 1;
        }

        @Override
        int layoutId() {
            return R.layout.mail_list_item_avatars;
        }

        @Override
        AvatarHolder<T, V> createHolder(ViewGroup listItemView) {
            return createAvatarHolder(listItemView);
        }

        AvatarHolder<T, V> createAvatarHolder(ViewGroup listItemView) {
            return new AvatarHolder<T, V>(listItemView, createContentHolder(listItemView), itemClickHandler, itemLongClickHandler);
        }

    }

    /**
     * View type 3: avatar layout with a snippet line; recycling inherits the avatar clearing from
     * AvatarBaseStrategy.
     */
    class AvatarSnippetStrategy extends AvatarBaseStrategy<AvatarSnippetHolder<T, V>> {

        @Override
        int viewType() {
            return 3;
        }

        @Override
        int layoutId() {
            return R.layout.mail_list_item_snippets_avatars;
        }

        @Override
        void initHolder(AvatarSnippetHolder<T, V> holder, View listItemView) {
            super.initHolder(holder, listItemView);
            holder.snippetView = (TextView) listItemView.findViewById(R.id.snippet);
        }

        @Override
        void bindAllowed(View view, AvatarSnippetHolder<T, V> holder, V item, int position) {
            super.bindAllowed(view, holder, item, position);
            // setText is skipped when the view already shows an equal text, which avoids redundant
            // relayout on rebinds.
            if (!holder.snippetView.getText().equals(item.getSnippet())) {
                holder.snippetView.setText(item.getSnippet());
            }
        }

        @Override
        void bindDenied(View view, AvatarSnippetHolder<T, V> holder, V item, int position) {
            super.bindDenied(view, holder, item, position);
            // Denied rows replace the snippet with the protected-folder message.
            holder.snippetView.setText(getContext().getString(R.string.message_in_protected_folder));
        }

        AvatarSnippetHolder<T, V> createAvatarSnippetHolder(ViewGroup listItemView) {
            return new AvatarSnippetHolder<T, V>(listItemView, createContentHolder(listItemView), itemClickHandler, itemLongClickHandler);
        }

        @Override
        AvatarSnippetHolder<T, V> createHolder(ViewGroup listItemView) {
            return createAvatarSnippetHolder(listItemView);
        }


    }

    /**
     * View type 2: snippet line without an avatar, and nothing to release on recycle.
     */
    class SnippetStrategy extends ViewStrategy<SnippetHolder<T, V>> {

        @Override
        int viewType() {
            return 2;
        }

        @Override
        int layoutId() {
            return R.layout.mail_list_item_snippets;
        }

        @Override
        SnippetHolder<T, V> createHolder(ViewGroup listItemView) {
            return createSnippetHolder(listItemView);
        }

        @Override
        void initHolder(SnippetHolder<T, V> holder, View listItemView) {
            super.initHolder(holder, listItemView);
            holder.snippetView = (TextView) listItemView.findViewById(R.id.snippet);
        }

        @Override
        void bindAllowed(View view, SnippetHolder<T, V> holder, V item, int position) {
            super.bindAllowed(view, holder, item, position);
            if (!holder.snippetView.getText().equals(item.getSnippet())) {
                holder.snippetView.setText(item.getSnippet());
            }
        }

        @Override
        void bindDenied(View view, SnippetHolder<T, V> holder, V item, int position) {
            super.bindDenied(view, holder, item, position);
            holder.snippetView.setText(getContext().getString(R.string.message_in_protected_folder));
        }

        SnippetHolder<T, V> createSnippetHolder(ViewGroup listItemView) {
            return new SnippetHolder<T, V>(listItemView, createContentHolder(listItemView), itemClickHandler, itemLongClickHandler);
        }

        @Override
        public void clearHolder(SnippetHolder<T, V> holder) {
        }

    }

    /**
     * Records whether the list given to checkEmpty was empty; isEmpty reflects only the most
     * recent checkEmpty call.
     */
    static class EmptyStateChecker {
        private boolean empty;

        public String checkEmpty(List<?> items) {
            this.empty = items.isEmpty();
            return "";
        }

        public boolean isEmpty() {
            return empty;
        }
    }
    /**
     * One strategy per view type: it supplies the layout, the holder type and the binding. The
     * slide animations are loaded once per strategy instance and shared by every row it binds.
     */
    abstract class ViewStrategy<H extends ItemHolder<T, V>> {

        private Animation inAnimation;
        private Animation outAnimation;

        private String superKey;
        private String messageKey;

        public ViewStrategy() {

            inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.vertical_slide_in_anim);
            outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.vertical_slide_out_anim);

            superKey = getContext().getResources().getString(R.string.test_meta_data_json_key_super);
            messageKey = getContext().getResources().getString(R.string.test_meta_data_json_key_message);

        }

        abstract int viewType();

        @LayoutRes
        abstract int layoutId();

        abstract H createHolder(ViewGroup listItemView);

        /**
         * The holder itself is the click and long-click listener for the row's content view, and
         * it forwards to the adapter's handlers.
         */
        void initHolder(H holder, View listItemView) {
            holder.contentView.setOnLongClickListener(holder);
            holder.contentView.setOnClickListener(holder);
        }

        public abstract void clearHolder(H holder);

        /**
         * tagPosition runs first so that selection-area taps can find the row. bindFlag must run
         * before storeItem, because isFlagChanged compares the new item with the holder's previous
         * item, and bindSelection must run before bindHeaderSelection, which may only add
         * highlighting.
         */
        void bindAllowed(View view, H holder, V item, int position) {
            tagPosition(view, holder.getAdapterPosition());
            bindAddress(holder, item);
            bindSender(holder, item);
            bindSelection(view, holder, item);
            bindSubject(holder, item);
            bindHeaderSelection(holder, item);
            setViewVisible(holder.target.attachment, item.hasAttach());
            setViewVisible(holder.target.forwarded, item.isForwarded());
            setViewVisible(holder.target.replied, item.isReplied());
            bindTransactionCategory(holder, item);
            bindFlag(holder, item);
            storeItem(holder, item);
            bindPriority(holder, item);
            bindUnread(holder, item);
        }

        /**
         * Tints the category's vector icon with its colour resource; items with no category hide
         * the view.
         */
        private void bindTransactionCategory(H holder, V item) {
            if (item.getTransactionCategory() != MailItemTransactionCategory.NO_CATEGORIES) {
                holder.target.transactionCategory.setVisibility(View.VISIBLE);
                final VectorDrawableCompat drawable = VectorDrawableCompat.create(getContext().getResources(), item.getTransactionCategory().getDrawableResId(), null);
                DrawableCompat.setTint(drawable, getContext().getResources().getColor(item.getTransactionCategory().getColorResId()));
                holder.target.transactionCategory.setImageDrawable(drawable);
            } else {
                holder.target.transactionCategory.setVisibility(View.GONE);
            }
        }

        /**
         * Hides every content indicator and shows the access-denied text, but still binds the
         * date, the stored item, the selection and the header highlight, so denied rows can be
         * selected too.
         */
        void bindDenied(View view, H holder, V item, int position) {
            tagPosition(holder.itemView, holder.getAdapterPosition());
            holder.target.address.setText(getContext().getString(R.string.access_denied));
            holder.target.address.setHighlighted(false);
            holder.target.unreadMarker.setVisibility(View.GONE);
            holder.target.attachment.setVisibility(View.GONE);
            holder.target.forwarded.setVisibility(View.GONE);
            holder.target.replied.setVisibility(View.GONE);
            holder.target.priority.setVisibility(View.GONE);
            holder.target.flag.setVisibility(View.GONE);
            if (holder.target.subject != null) {
                holder.target.subject.setVisibility(View.GONE);
            }
            bindSender(holder, item);
            storeItem(holder, item);
            bindSelection(holder.itemView, holder, item);
            bindHeaderSelection(holder, item);
        }

        /**
         * Writes the adapter position into the R.id.mail_list tag that onItemClick reads back.
         */
        void tagPosition(View holderSource, int position) {
            holderSource.setTag(R.id.mail_list, position);
        }

        /**
         * Despite the name, this binds the date text, and only touches the view when the text
         * differs.
         */
        void bindSender(H holder, V item) {
            String date = formatItemDate(getContext(), item);
            if (!holder.target.date.getText().toString().equals(date)) {
                holder.target.date.setText(date);
            }
        }

        /**
         * Decodes the address text with StringCodec before display and skips setText when it is
         * unchanged.
         */
        void bindAddress(H holder, V item) {
            holder.target.address.setHorizontallyScrolling(true);
            final String addrs = StringCodec.decode(getSenderAddresses(item));
            if (!holder.target.address.getText().toString().equals(addrs)) {
                holder.target.address.setText(addrs);
            }
        }

        void bindUnread(H holder, V item) {
            holder.target.address.setHighlighted(item.isUnread());
            holder.target.unreadMarker.setVisibility(item.isUnread() ? View.VISIBLE : View.GONE);
        }

        /**
         * Animates only when the same item is rebound with a changed flag. For example, a holder
         * showing X with flagged false that rebinds X after it was flagged gives true ^ false, so
         * the flag slides in. A different item just snaps to its state.
         */
        void bindFlag(H holder, V item) {
            boolean animate = isFlagChanged(item, holder);
            animateVisibility(holder.target.flag, item.isFlagged(), animate);
            holder.flagged = item.isFlagged();
        }

        void storeItem(H holder, V item) {
            holder.item = item;
        }

        void setViewVisible(View view, boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * The animation is attached before the visibility change; passing null when not animating
         * clears any animation left over from an earlier bind.
         */
        void animateVisibility(View view, boolean visible, boolean animate) {
            applyAnimation(view, visible, animate);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void applyAnimation(View view, boolean visible, boolean animate) {
            Animation animation = pickAnimation(visible);
            view.setAnimation(animate ? animation : null);
        }

        private boolean isFlagChanged(V item, ItemHolder holder) {
            // Requires the same item (by equals) and a differing flag; the first bind of a holder
            // has no previous item, so nothing animates.
            return item.equals(holder.getItem()) && item.isFlagged() ^ holder.flagged;
        }

        private Animation pickAnimation(boolean visible) {
            return visible ? inAnimation : outAnimation;
        }

        void bindPriority(H holder, V item) {
            boolean iconVisible = item.getPriority().isIconVisible();
            setViewVisible(holder.target.priority, iconVisible);
            if (iconVisible) {
                holder.target.priority.setImageResource(item.getPriority().getIconImageResId());
            }
        }

        /**
         * Only ever sets the row as selected; bindSelection has just reset the selected state from
         * the StateList, so this highlight shows only while nothing is checked.
         */
        public void bindHeaderSelection(H holder, V item) {
            if (headerMatcher.isMatches(item) && getSelectedCount() == 0) {
                holder.contentView.setSelected(true);
            }
        }

        /**
         * In select-all mode a row whose id has no entry is selected as it binds, the count change
         * is reported, and animation is suppressed. The two tags feed onItemClick, and the
         * one-shot animate flag is cleared after use.
         */
        void bindSelection(View view, H holder, V item) {
            boolean animate = holder.animate;
            if (isSelectionActive() && isMissing(item.getId())) {
                int oldCount = state.mSelected;
                setItemSelected(item, true, false);
                selectionCallback.onSelectionCountChanged(oldCount, state.mSelected);
                animate = false;
            }

            holder.target.selectionArea.setTag(item);
            holder.target.selectionArea.setOnClickListener(onClickListener);
            holder.target.selectionArea.setOnLongClickListener(onLongClickListener);
            holder.target.selectionArea.setTag(R.id.mail_list, view);
            bindCheckState(view, holder, item, animate);
            holder.animate = false;
            holder.contentView.setSelected(state.isSelected(item.getId()));
        }

        /**
         * Non-avatar layouts show selection on the plain checkbox without animation.
         */
        void bindCheckState(View view, H holder, V item, boolean animate) {
            holder.target.checkbox.setChecked(state.isSelected(item.getId()));
        }

        void bindSubject(ItemHolder<T, V> holder, V item) {
            holder.target.subject.setHorizontallyScrolling(true);
            holder.target.subject.setVisibility(View.VISIBLE);
            // An empty or null subject is replaced by the placeholder string.
            if (TextUtils.isEmpty(item.getSubject())) {
                holder.target.subject.setText(context.getString(R.string.mailbox_mailmessage_empty_subject));
            } else {
                final String formattedSubject = item.getSubject();
                holder.target.subject.setText(formattedSubject);
            }
            holder.target.subject.setHighlighted(item.isUnread());
        }

        /**
         * Outbox items show their send date, or a blank when the send date is not positive; all
         * other items show their regular date.
         */
        String formatItemDate(Context context, V item) {
            return MailBoxFolder.isOutbox(item.getFolderId()) ? item.getSendDate() > 0 ? textCache.formatDate(context, new Date(item.getSendDate())) : "" : textCache.formatDate(context, item.getDate());
        }

    }

    static class ViewTextCache {
        private Map<Date, String> dateTexts = new HashMap<Date, String>();
        private Map<String, String> avatarUrls = new HashMap<String, String>();

        /**
         * The cache key is the concatenation of name, email and size; a miss builds the URL
         * through AvatarUrlCreator and stores it.
         */
        String getAvatarUrl(Context context, String contactName, String email, int size) {
            String key = contactName + email + size;
            if (!avatarUrls.containsKey(key)) {
                avatarUrls.put(key, AvatarUrlCreator.createUrl(context, email, contactName, size));
            }
            return avatarUrls.get(key);
        }

        /**
         * A timestamp of exactly -1000 ms formats to an empty string; that result is cached like
         * any other date.
         */
        String formatDate(Context context, Date date) {
            if (!dateTexts.containsKey(date)) {
                String formattedDate = date.getTime() == -1000 ? "" : DateFormatter.getInstance().format(date.getTime(), context);
                dateTexts.put(date, formattedDate);
            }
            return dateTexts.get(date);
        }
    }

    /**
     * Default matcher that rejects every item.
     */
    private static class NoMatchHeaderMatcher<T> implements HeaderMatcher<T> {
        @Override
        public boolean isMatches(T item) {
            return false;
        }
    }

    /**
     * Decides which list item gets header highlighting; findMatchPosition uses only the first item
     * it accepts.
     */
    public static interface HeaderMatcher<T> {
        boolean isMatches(T item);
    }
}
