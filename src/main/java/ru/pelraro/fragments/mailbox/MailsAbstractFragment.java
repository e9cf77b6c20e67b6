/*
 * A base screen for one mailbox folder's message list: it builds the RecyclerView, pull-to-refresh
 * and counters, and handles selection ("edit state") and the per-message quick actions.
 * onCreateView inflates the subclass layout, then creates a messages controller through
 * createMessagesController and wires it to the list with attachController; onDestroyView and
 * reinitController take it down through destroyController. Folder data is read through
 * FragmentAccessEvent subclasses passed to executeAccessEvent, which update the title, counters or
 * adapter once the data manager grants access. Selection state lives in the controller's mail and
 * meta-thread adapters, and the Bundle keys written in onSaveInstanceState are read back in
 * onViewCreated and restoreEditState.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.android.internal.util.Predicate;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdClickCallback;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailListItem;
import ru.pelraro.fragments.adapter.TypedMailMessagesAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.FolderCounterDrawable;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BackPressedCallback;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ContentHost;
import ru.pelraro.ui.EditModeListener;
import ru.pelraro.ui.MailViewCallbacks;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.ViewCallbacks;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.uikit.animation.scroll.HideOnScrollListener;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

/**
 * Abstract list fragment; subclasses supply the layout, the controller, the reload step, the
 * folder display and the title text through the abstract methods. It also serves as the ad click,
 * quick-actions, banners, logout and back-press callback for its adapters and host.
 */
@LogConfig(logLevel = Level.V, logTag = "MailsAbstractFragment")
public abstract class MailsAbstractFragment extends HeadersFragment<HeadersEvent.HeadersReceiver<?>>
        implements AdClickCallback<BaseMailMessagesAdapter.ItemHolder<MailListItem.MailListItemHolder, ? extends MailItem<?>>>,
        AdapterListeners.QuickActionsListener, BannersListener, LogoutListener, BackPressedCallback {

    private static final Log LOG = Log.getLog(MailsAbstractFragment.class);

    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup container;
    private RecyclerView recyclerView;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private LinearLayoutManager layoutManager;
    /**
     * Built with the fragment and shared by every quick-action listener, so it can tell whether
     * the quick-action panel was closed without any action being taken.
     */
    private QuickActionTracker quickActionTracker = new QuickActionTracker();
    private RefreshListener refreshListener;
    private MailViewCallbacks hostCallbacks;
    private VisibilityAnimator actionMenuHelper;
    private VisibilityAnimator.Condition emptyStateGuard;
    private ScrollPrefetchListener scrollListener;
    private VisibleIdCollector snippetsCollector;

    /**
     * The Bundle from the last restore, kept until restoreEditState manages to apply the saved
     * mail selection; while it is kept, its "edit_state" flag still counts toward isEditState.
     */
    private Bundle savedState;
    private FlurryBannerBinder headerInfoProvider;
    private VisibilityAnimator.AnimatorFactory quickActionHelper;
    /**
     * Set by startEditMode or by the saved "extra_meta_thread_edit_tutorial" flag; it keeps edit
     * state on even when nothing is selected, and is cleared only when edit mode is turned off.
     */
    private boolean editTutorialPending;
    private CommonDataManager dataManager;
    private FolderCounterDrawable folderCounterView;
    private View rootView;
    private BaseMessagesController<?, ?> messagesController;
    /**
     * Header info handed over while no controller existed; attachController passes it on to the
     * new controller's adapter.
     */
    private MailViewFragment.HeaderInfo<?> pendingHeaderInfo;
    /**
     * Only the item at adapter position 0 gets a top inset, equal to getShadowOffset(); every
     * other row gets zero top and bottom insets.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            // Both branches set both edges so a recycled view never keeps the inset from an
            // earlier position.
            if (holder.getPosition() == 0) {
                outRect.top = getShadowOffset();
                outRect.bottom = 0;
            } else {
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    };

    /**
     * Given to the MailList in onCreateView so that rows cannot be swiped while any selection or
     * edit mode is active.
     */
    private final MailList.ItemSwipeCondition selectionGuard = new MailList.ItemSwipeCondition() {

        @Override
        public boolean isItemSwipeAllowed() {
            return !isEditState();
        }
    };

    /**
     * Walks only the children currently attached to the list, in child order, and gathers the
     * message ids of rows whose holder is a BaseMailMessagesAdapter.ItemHolder. Other holder types
     * are skipped, so with no message rows on screen the list is empty.
     */
    public static class VisibleIdCollector {
        public List<String> collectVisibleIds(RecyclerView view) {
            List<String> ids = new ArrayList<>();
            int childCount = view.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = view.getChildAt(i);
                RecyclerView.ViewHolder holder = view.getChildViewHolder(child);
                if (holder instanceof BaseMailMessagesAdapter.ItemHolder) {
                    ids.add(((BaseMailMessagesAdapter.ItemHolder) holder).getItem().getMailMessageId());
                }
            }
            return ids;
        }
    }

    /**
     * Added in attachController and removed in detachController. Before every draw it copies the
     * current shadow offset into the controller's mails decor; returning true lets the frame draw.
     */
    private ViewTreeObserver.OnPreDrawListener boundsPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getMessagesController().getMailsDecor().setTopOffset(getShadowOffset());
            return true;
        }
    };
    /**
     * Turns quick-action buttons into click listeners bound to one message id. Each listener is an
     * inner class of this fragment, so a click reaches the perform*Action methods and the edit
     * mode controller of whichever controller is current at that moment.
     */
    private final QuickActionClickListenerFactory clickListenerFactory = new QuickActionClickListenerFactory() {

        @Override
        public View.OnClickListener createMarkOperationListener(MarkOperation operation, Comparable d) {
            return buildMarkOperationListener(operation, d);
        }

        @Override
        public View.OnClickListener createAlternateMarkOperationListener(MarkOperation operation, Comparable d) {
            return buildAlternateMarkOperationListener(operation, d);
        }

        @Override
        public View.OnClickListener createNoSpamListener(Comparable d) {
            return buildNoSpamListener(d);
        }

        @Override
        public View.OnClickListener createSpamListener(Comparable parentId) {
            return buildSpamListener(parentId);
        }

        @Override
        public View.OnClickListener createArchiveListener(Comparable parentId) {
            return buildArchiveListener(parentId);
        }

        @Override
        public View.OnClickListener createTrashListener(Comparable parentId) {
            return buildTrashListener(parentId);
        }

        @Override
        public View.OnClickListener createMoveListener(Comparable parentId) {
            return buildMoveListener(parentId);
        }

        // The alternate variant builds the same MarkOperationClickListener as the plain one, so
        // both end in performMarkAction with the given operation.
        public MailClickListener buildAlternateMarkOperationListener(MarkOperation operation, Comparable<?> identifier) {
            return new MarkOperationClickListener(operation, identifier);
        }

        public MailClickListener buildMarkOperationListener(MarkOperation operation, Comparable<?> identifier) {
            return new MarkOperationClickListener(operation, identifier);
        }

        public MailClickListener buildTrashListener(Comparable<?> identifier) {
            return new TrashClickListener(identifier);
        }

        public MailClickListener buildSpamListener(Comparable<?> identifier) {
            return new SpamClickListener(identifier);
        }

        public MailClickListener buildNoSpamListener(Comparable<?> identifier) {
            return new NoSpamClickListener(identifier);
        }

        public MailClickListener buildMoveListener(Comparable<?> identifier) {
            return new MoveClickListener(identifier);
        }

        public MailClickListener buildArchiveListener(Comparable<?> identifier) {
            return new ArchiveClickListener(identifier);
        }
    };

    QuickActionClickListenerFactory getClickListenerFactory() {
        return clickListenerFactory;
    }

    @Keep
    protected boolean isThreadsEnabled() {
        return SettingsActivity.isThreadsEnabled(getContext());
    }

    /**
     * Returns the strings "yes" or "no" rather than a boolean; the value goes straight into the
     * "metathread" analytics parameter.
     */
    @Keep
    protected String isMetaThreadFolder() {
        return MailBoxFolder.isMetaFolder(getCurrentFolderId()) ? "yes" : "no";
    }

    protected abstract int getLayoutResId();

    protected abstract void reloadContent();

    protected abstract void showFolder(MailBoxFolder folder);

    protected abstract BaseMessagesController<?, ?> createMessagesController();

    public abstract String buildTitle(int selectedItemsCount, int messagesInFolder);

    /**
     * Access event that clears push notifications for the current account. access uses the
     * fragment's activity and the data manager (both must still exist, or the OrThrow getters
     * fail) to run this event through an ActionBuilderImpl; run is its AccessAction body.
     */
    protected static abstract class BaseResetPushNotificationsEvent<T extends MailsAbstractFragment> extends FragmentAccessEvent<T> implements ActionBuilder.AccessAction {

        private static final long serialVersionUID = 7996808861722644763L;

        protected BaseResetPushNotificationsEvent(T fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            FragmentActivity activity = ((MailsAbstractFragment) getFragmentOrThrow()).getActivity();
            CommonDataManager dataManager = getDataManagerOrThrow();
            new ActionBuilderImpl<>(activity, dataManager).doAction(this);
            onEventComplete();
        }

        @Override
        public void run() {
            // The fragment and data manager may be gone by the time this runs, so nothing is
            // cleared unless both are present.
            T fragment = getFragment();
            CommonDataManager dataMgr = getDataManager();
            if (fragment != null && dataMgr != null) {
                String login = dataMgr.getMailboxContext().getProfile().getLogin();
                ClearNotificationParams.Builder builder = new ClearNotificationParams.Builder(login);
                // Subclasses narrow the notification filter here; the builder already holds the
                // account login.
                appendClearPushParams(builder, dataMgr, fragment);
                NotificationHandler.from(fragment.getActivity()).clearNotification(builder.build());
            }
        }

        protected abstract void appendClearPushParams(ClearNotificationParams.Builder builder, CommonDataManager dataMgr, T fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context must be a MailApplication, and the activity must be a
        // MailViewCallbacks for the cast helper; the data manager fetched here backs every folder
        // and counter query below.
        MailApplication application = (MailApplication) activity.getApplicationContext();
        dataManager = application.getDataManager();
        snippetsCollector = new VisibleIdCollector();
        hostCallbacks = ActivityUtils.cast(activity, MailViewCallbacks.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, getShadowOffset and the up and item-click handlers would dereference a
        // null host, so they must only run while attached.
        hostCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes down any controller left over before a new one is created for the fresh views.
        destroyController();
        rootView = inflater.inflate(getLayoutResId(), container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorScheme(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LOG.d("onCreateView , mRecyclerView = " + recyclerView);
        // Change animations and predictive animations are turned off below, so item updates are
        // drawn without those effects.
        recyclerView.setHasFixedSize(true);
        MailItemAnimator defaultItemAnimator = new MailItemAnimator();
        defaultItemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(defaultItemAnimator);
        recyclerView.addItemDecoration(itemDecoration);
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((MailList) recyclerView).setItemSwipeCondition(selectionGuard);
        // The order matters: attachController registers listeners on recyclerView and the
        // controller's adapter host, so the list must be set up first; onControllerApplied runs
        // only after the controller is attached.
        messagesController = createMessagesController();
        attachController(messagesController);
        messagesController.onControllerApplied();
        this.container = container;
        installProgressOffsetListener(this.container);
        return rootView;
    }

    /**
     * Installs a one-shot pre-draw listener that places the pull-to-refresh spinner below the
     * list's top inset. The listener removes itself on its first call, and is kept in
     * preDrawListener so onDestroyView can still remove it if no draw happened.
     */
    private void installProgressOffsetListener(final ViewGroup container) {
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);
                if (hostCallbacks != null) {
                    // Offset = shadow offset + R.dimen.shadow_height +
                    // R.dimen.list_boundary_padding, in pixels; for example 0 + 4 + 8 gives 12. It
                    // is skipped when the fragment is detached, because getShadowOffset reads the
                    // host callbacks.
                    swipeRefresh.setProgressViewOffset(false, 0, getShadowOffset() + getContext().getResources().getDimensionPixelSize(R.dimen.shadow_height) +
                            getContext().getResources().getDimensionPixelSize(R.dimen.list_boundary_padding));
                }
                return true;
            }
        };
        container.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved Bundle means a recreation: the tutorial flag and selection are restored before
        // edit mode is decided below.
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            editTutorialPending = savedInstanceState.getBoolean("extra_meta_thread_edit_tutorial");
            restoreEditState();
        }
        // Called on every view creation, so edit mode is turned off again when nothing is pending
        // or selected; either way updateEditMenu runs and queues folder refresh events.
        setEditModeEnabled(editTutorialPending || getMessagesController().getMailsAdapter().getSelectedCount() > 0 || getMessagesController().getMetaThreadsAdapter().getSelectedCount() > 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // container is the parent passed to onCreateView; the one-shot listener is removed here in
        // case it never fired.
        container.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        container = null;
        destroyController();
    }

    protected View getCoordinatorLayout() {
        return getActivity().findViewById(R.id.coordinator_layout);
    }

    /**
     * Restores the selection saved by onSaveInstanceState. With "edit_state_select_all" set the
     * mails adapter uses restoreState; otherwise, if "edit_state" was set, it uses applyState;
     * otherwise there is nothing to restore.
     */
    protected void restoreEditState() {
        if (savedState != null) {
            boolean isSelectAll = savedState.getBoolean("edit_state_select_all");
            boolean restoredState = savedState.getBoolean("edit_state");
            BaseMailMessagesAdapter.StateList state = (BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state");
            BaseMailMessagesAdapter adaptee = getMailsAdapter();
            boolean restoredMails = isSelectAll ? adaptee.restoreState(state) : (restoredState ? adaptee.applyState(state) : false);
            // Meta-thread selection is restored from the Bundle on every call, independent of the
            // mail result.
            getMessagesController().getMetaThreadsAdapter().restoreState(savedState);
            // Only a successful mail restore drops savedState; a failed one keeps it, so
            // isEditState still sees the saved flag and a later call can try again.
            if (restoredMails) {
                getMailsAdapter().notifyDataSetChanged();
                savedState = null;
            }
        }
    }

    @Override
    public HeadersEvent.HeadersReceiver<?> getHeadersEvent() {
        return getMessagesController().getReceiver();
    }

    /**
     * Lazily rebuilds a controller if none exists. reinitController attaches the new controller to
     * recyclerView, so this must not run before onCreateView has set the list.
     */
    protected BaseMessagesController<?, ?> getMessagesController() {
        if (messagesController == null) {
            reinitController();
        }
        return messagesController;
    }

    protected BaseMailMessagesAdapter<? extends MailItem<?>, ?> getMailsAdapter() {
        return getMessagesController().getMailsAdapter();
    }

    /**
     * Unchecked cast; callers need the controller's mails adapter to be a
     * TypedMailMessagesAdapter.
     */
    TypedMailMessagesAdapter<? extends MailItem<?>, ?> getTypedMailsAdapter() {
        return (TypedMailMessagesAdapter<? extends MailItem<?>, ?>) getMailsAdapter();
    }

    protected boolean isVirtualFolder() {
        return messagesController instanceof VirtualFolderController;
    }

    protected void startEditMode() {
        editTutorialPending = true;
        setEditModeEnabled(true);
    }

    private EditModeController getEditModeController() {
        return getMessagesController().getEditModeController();
    }

    /**
     * Same sequence as in onCreateView: detach and destroy the old controller, then create, attach
     * and apply the new one.
     */
    final void reinitController() {
        destroyController();
        messagesController = createMessagesController();
        attachController(messagesController);
        messagesController.onControllerApplied();
    }

    /**
     * Created once and tied to the controller current at that time; it is not rebuilt when
     * reinitController swaps controllers.
     */
    private FlurryBannerBinder getHeaderInfoProvider() {
        if (headerInfoProvider == null) {
            headerInfoProvider = new FlurryBannerBinder(getMessagesController());
        }
        return headerInfoProvider;
    }

    /**
     * Detaches before destroy, and clears the field so getMessagesController will build a new
     * controller on its next call.
     */
    private void destroyController() {
        if (messagesController != null) {
            detachController(messagesController);
            messagesController.destroy();
            messagesController = null;
        }
    }

    protected void attachController(BaseMessagesController<?, ?> controller) {
        // Called just after messagesController is assigned, so setHeaderInfo takes its non-null
        // branch: the pending header info goes to the new adapter and the pending field is
        // cleared.
        setHeaderInfo(pendingHeaderInfo);
        recyclerView.getViewTreeObserver().addOnPreDrawListener(boundsPreDrawListener);
        // The fragment registers itself as the quick-actions listener and the controller's headers
        // accessor as a save-state listener on the adapter host.
        getAdapterHost().addQuickActionsListener((AdapterListeners.QuickActionsListener) this);
        getAdapterHost().addSaveStateListener(controller.getHeadersAccessor());
        // When rebuilding after a restore, the saved Bundle is passed to the save-state listeners
        // registered on the adapter host.
        if (savedState != null) {
            getAdapterHost().dispatchSave(savedState);
        }
    }

    /**
     * Undoes the pre-draw and quick-actions registrations from attachController; the save-state
     * listener is not removed here.
     */
    protected void detachController(BaseMessagesController controller) {
        recyclerView.getViewTreeObserver().removeOnPreDrawListener(boundsPreDrawListener);
        getAdapterHost().removeQuickActionsListener(this);
    }

    public MailViewFragment.HeaderInfo<?> resolveHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo, EditorFactory factory) {
        return getHeaderInfoProvider().bind(headerInfo, factory);
    }

    /**
     * The raw cast lets an item of any MailItem type be passed to a controller whose item type is
     * a type parameter.
     */
    private <T extends MailItem<?>> MailViewFragment.HeaderInfo<?> getHeaderInfoForItem(BaseMessagesController<T, ?> controller, MailItem<?> item) {
        return ((BaseMessagesController) controller).getHeaderInfoFromItem(item);
    }

    /**
     * The event goes first to the activity, if it listens for quick actions too, then to the
     * tracker, which starts a new "no action yet" window.
     */
    @Override
    public void onQuickActionsShown(QuickActionsAdapter.QuickActionHolder holder) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AdapterListeners.QuickActionsListener) {
            ((AdapterListeners.QuickActionsListener) activity).onQuickActionsShown(holder);
        }
        quickActionTracker.onQuickActionsShown(holder);
    }

    @Override
    public void onQuickActionsHidden(QuickActionsAdapter.QuickActionHolder holder) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AdapterListeners.QuickActionsListener) {
            ((AdapterListeners.QuickActionsListener) activity).onQuickActionsHidden(holder);
        }
        quickActionTracker.onQuickActionsHidden();
    }

    @Override
    public void onBannersClosed() {
    }

    protected MailboxListener getHeadersAccessor() {
        return getMessagesController().getHeadersAccessor();
    }

    /**
     * Built once and registered with the activity's visibility controller in createScrollListener,
     * then removed again in onPause.
     */
    VisibilityAnimator.Condition getEmptyStateGuard() {
        if (emptyStateGuard == null) {
            emptyStateGuard = new VisibilityAnimator.Condition() {
                @Override
                public boolean isSatisfied() {
                    // Satisfied only outside edit state and when the list is scrolled somewhere
                    // between its ends.
                    return !isEditState() && !isAtTop(recyclerView) && !isAtBottom(recyclerView);
                }

                public boolean isAtTop(RecyclerView list) {
                    View view = list.getChildAt(0);
                    // An empty adapter or a list with no children counts as being at the top, as
                    // does a first child at position 0.
                    return list.getAdapter().getItemCount() == 0 || view == null || list.getChildViewHolder(view).getPosition() == 0;
                }

                // For example, with 20 items the last child must be at position 19; if item 19 has
                // view type 0 the list still does not count as at the bottom.
                public boolean isAtBottom(RecyclerView list) {
                    View view = list.getChildAt(list.getChildCount() - 1);
                    boolean isLastVisible = view != null && list.getChildViewHolder(view).getPosition() == list.getAdapter().getItemCount() - 1;
                    boolean isLastLoader = list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0;
                    return isLastVisible && !isLastLoader;
                }
            };
        }
        return emptyStateGuard;
    }

    /**
     * One-shot: before the next frame it removes itself and redraws all mail rows, unless the
     * controller has been destroyed in between.
     */
    protected void registerPreDrawRefresh() {
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (messagesController != null) {
                    getMailsAdapter().notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /**
     * The value comes from the host's getMessageCount, so this needs an attached host; it feeds
     * the first-row inset, the decor top offset and the spinner offset.
     */
    protected int getShadowOffset() {
        return hostCallbacks.getMessageCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity must implement ViewCallbacks; the animator fetched here is released again
        // in onPause.
        actionMenuHelper = ((ViewCallbacks) getActivity()).getVisibilityAnimator();
        // createScrollListener also registers the empty-state guard with the visibility
        // controller, and onPause undoes both.
        scrollListener = createScrollListener();
        recyclerView.addOnScrollListener(scrollListener);
        registerPreDrawRefresh();
        setMenuVisibility(true);

        // Reads messagesController directly, so a controller must exist here; the login and
        // permissions traces are stopped once the list is shown.
        PerformanceMonitor monitor = PerformanceMonitor.getInstance(messagesController.getContext());
        monitor.getLoginAccountTrace().stop();
        monitor.getPermissionsTrace().stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onViewCreated and restoreEditState read back;
        // "extra_selected_state" must stay Serializable.
        outState.putBoolean("edit_state", isEditState());
        outState.putBoolean("extra_meta_thread_edit_tutorial", editTutorialPending);
        outState.putBoolean("edit_state_select_all", getMailsAdapter().isSelectionActive());
        outState.putSerializable("extra_selected_state", getMessagesController().getMailsAdapter().getState());
        getMessagesController().getMetaThreadsAdapter().saveState(outState);
        getAdapterHost().dispatchSave(outState);
    }

    @Override
    public void onPause() {
        ((ViewCallbacks) getActivity()).getVisibilityController().removeListener(getEmptyStateGuard());
        if (actionMenuHelper != null) {
            actionMenuHelper.removeAnimator(quickActionHelper);
        }
        if (scrollListener != null) {
            scrollListener.cancelPrefetch();
            recyclerView.removeOnScrollListener(scrollListener);
        }
        actionMenuHelper = null;
        super.onPause();
    }

    protected ScrollPrefetchListener createScrollListener() {
        VisibilityAnimator.VisibilityController controller = ((ViewCallbacks) getActivity()).getVisibilityController();
        controller.addListener(getEmptyStateGuard());
        return new ScrollPrefetchListener(this, controller);
    }

    public CommonDataManager getCommonDataManager() {
        return dataManager;
    }

    /**
     * Delegates to the data manager, which decides whether the archive action applies to the
     * current folder.
     */
    public boolean isArchiveActionVisible() {
        return dataManager.showArchiveActionInCurrentFolder();
    }

    public void showTitle(String title) {
        ((ContentHost) getActivity()).showTitle(title);
    }

    public void invalidateItemDecorations() {
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * Without a controller the info is parked for attachController. With one, it is passed to the
     * adapter only when the host activity reports attachments; otherwise the adapter gets null.
     */
    public void setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
        if (messagesController == null) {
            pendingHeaderInfo = headerInfo;
        } else {
            pendingHeaderInfo = null;
            messagesController.getMailsAdapter().setHeaderInfo(hostHasAttachments() ? headerInfo : null);
        }
    }

    private boolean hostHasAttachments() {
        return ((MailViewCallbacks) getActivity()).hasAttachments();
    }

    public void notifyAdapterChanged() {
        getMailsAdapter().notifyDataSetChanged();
    }

    /**
     * 0 to some: enter edit mode and log the event. Some to 0: leave edit mode. Any other change,
     * such as 2 to 3, only refreshes the title counts through a folder refresh event.
     */
    @Override
    public void onSelectionCountChanged(int oldSelection, int selection) {
        if ((oldSelection == 0) && (selection != 0)) {
            logEditAnalytics();
        } else if ((oldSelection != 0) && (selection == 0)) {
            setEditModeEnabled(false);
        } else {
            scheduleFolderRefresh();
        }
    }

    @Analytics
    private void logEditAnalytics() {
        setEditModeEnabled(true);
        // When the fragment is not added, an AnalyticsExempt context stands in for the activity
        // and the event is not logged.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Edit"));
        params.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Action", params);
        }
    }

    protected void scheduleFolderRefresh() {
        FolderRefreshEvent refreshEvent = new FolderRefreshEvent(this);
        executeAccessEvent(refreshEvent);
    }

    /**
     * Returns the common state of the current selection for "is unread": 1 if every selected item
     * is unread, 0 if none is, -1 for a mix or an empty selection.
     */
    int findFirstUnreadIndex() {
        return getCommonState(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> input) {
                return input.isUnread();
            }
        });
    }

    /**
     * Returns 1 if the predicate holds for all selected items, 0 if it holds for none of them,
     * and -1 if the results differ or nothing is selected.
     */
    private int getCommonState(Predicate<MailItem<?>> predicate) {
        int state = -1;
        for (MailItem<?> item : getMailsAdapter().getSelectedItems()) {
            boolean itemState = predicate.apply(item);
            // The first item fixes the expected state; each later item must match it.
            if (state < 0) {
                state = itemState ? 1 : 0;
                continue;
            }
            // For example, selections unread, unread, read give state 1 after the first item, 1
            // after the second, and a mismatch on the third, so -1 is returned.
            if ((state == 0 && itemState) || (state == 1 && !itemState)) {
                return -1;
            }
        }
        return state;
    }

    /**
     * Uses the negated flag, so 1 means no selected item is flagged and 0 means all are.
     */
    int findFirstUnflaggedIndex() {
        return getCommonState(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> input) {
                return !input.isFlagged();
            }
        });
    }

    int findFirstUnsentIndex() {
        return getCommonState(new Predicate<MailItem<?>>() {
            @Override
            public boolean apply(MailItem<?> input) {
                // An item counts when its send date is 0 and its folder is not the outbox.
                return input.getSendDate() == 0L && !MailBoxFolder.isOutbox(input.getFolderId());
            }
        });
    }

    public Comparable<?>[] getSelectedIds() {
        // The array is sized to the selected count before it is filled from the adapter's selected
        // ids.
        return getMailsAdapter().getSelectedIds().toArray(new Comparable<?>[getMailsAdapter().getSelectedCount()]);
    }

    public List<MetaThread> getMetaThreads() {
        return getMessagesController().getMetaThreadsAdapter().getSelectedMetaThreads();
    }

    /**
     * Operator precedence groups this as: tutorial pending, OR (controller exists AND something is
     * selected), OR (savedState held AND its "edit_state" flag is set).
     */
    public boolean isEditState() {
        return editTutorialPending || messagesController != null &&
                (getMailsAdapter().getSelectedCount() > 0 || getMessagesController().getMetaThreadsAdapter().getSelectedCount() > 0) ||
                savedState != null && savedState.getBoolean("edit_state");
    }

    /**
     * Unlike isEditState, this ignores the tutorial flag and any saved Bundle and counts only live
     * selections.
     */
    public boolean hasSelection() {
        return messagesController != null &&
                (getMailsAdapter().getSelectedCount() > 0 || getMessagesController().getMetaThreadsAdapter().getSelectedCount() > 0);
    }

    protected MailBoxFolder getCurrentFolder() {
        // The activity must implement AccessibilityErrorDelegate; a null result means the folder
        // is not available, and getCurrentFolderName then returns null.
        return dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), getCurrentFolderId());
    }

    protected String getCurrentFolderName() {
        MailBoxFolder folder = getCurrentFolder();
        return folder != null ? folder.getName(getActivity()) : null;
    }

    protected void refreshHeadersAccessor() {
        getHeadersAccessor().refresh();
    }

    /**
     * Tells the host first, clears the tutorial flag only when turning edit mode off, then
     * rebuilds the menu, title and counters.
     */
    protected void setEditModeEnabled(boolean enabled) {
        if (getActivity() instanceof EditModeListener) {
            ((EditModeListener) getActivity()).onEditModeChanged(enabled);
        }
        if (!enabled) {
            editTutorialPending = false;
        }
        updateEditMenu();
    }

    protected void updateActionBarUp() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof SlideStackActivity) {
                ((SlideStackActivity) activity).applyNavigationIcon(
                        AppCompatResources.getDrawable(activity, R.drawable.ic_action_up_normal)
                );
            }
            // Assumes an AppCompatActivity with a support action bar; invalidating the options
            // menu rebuilds it through the edit mode controller.
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.invalidateOptionsMenu();
        }
    }

    /**
     * In edit state, open quick-action panels are closed and the up icon is shown; outside it, the
     * menu is rebuilt. Both paths then refresh the folder title and the counters.
     */
    public void updateEditMenu() {
        if (isEditState()) {
            resetAdapterState();
            updateActionBarUp();
        } else {
            invalidateMenu();
        }
        scheduleFolderRefresh();
        updateCounters();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isEditState()) {
            getEditModeController().updateMenuItems(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isEditState()) {
            getEditModeController().updateMenuItems(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // While editing, the edit mode controller sees every item first; only items it declines
        // fall through to the switch.
        if (isEditState() && getEditModeController().handleMenuItem(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home in edit state leaves edit mode through removeDialogs; otherwise it is
                // passed to the host as an up press.
                if (isEditState()) {
                    removeDialogs();
                } else {
                    hostCallbacks.onUpPressed();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    protected void invalidateMenu() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    protected Drawable getCounterView() {
        return getOrCreateCounterView();
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // With no view yet, nothing is done, not even the superclass call.
        if (rootView != null) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful dialog result ends the selection first, so the list leaves edit
                // state after the action.
                if (isEditState()) {
                    getMailsAdapter().deselectAll();
                    getMessagesController().getMetaThreadsAdapter().deselectAll();
                }
                EntityAction action = EntityAction.from(requestCode);
                if (action != null) {
                    BaseMailActivity activity = (BaseMailActivity) getActivity();
                    // A known action with the fragment already detached raises an exception
                    // carrying the intent's "state_meta_data_key" string list.
                    if (activity == null) {
                        throw new MetaDataStateException(data.getStringArrayListExtra("state_meta_data_key"));
                    } else {
                        activity.onDialogResult(requestCode, resultCode, data);
                        // After forwarding to the activity, the headers accessor is refreshed; an
                        // archive result also shows the "archived" snackbar, hosted by the
                        // activity when it is a SnackbarHost.
                        refreshHeadersAccessor();
                        if (action == EntityAction.ARCHIVE) {
                            SnackbarFactory.from(getContext()).newBuilder()
                                    .setHost(getActivity() instanceof SnackbarHost ?
                                            (SnackbarHost) getActivity() : null)
                                    .setMessage(R.string.message_archived).show();
                        }
                    }
                }
            }
            super.onRequestResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the counter right after executeAccessEvent returns, so the result is whatever access
     * had stored by then, or 0 if it has not run.
     */
    protected int getOrangeFolderCounter(long folderId) {
        GetOrangeFolderCounterEvent event = new GetOrangeFolderCounterEvent(this, folderId);
        executeAccessEvent(event);
        return event.getCounter();
    }

    protected void setupRefresh() {
        swipeRefresh.setOnRefreshListener(getRefreshListener());
    }

    protected RefreshListener getRefreshListener() {
        if (refreshListener == null) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }

    protected void requestReload() {
        reloadContent();
    }

    /**
     * Virtual folders always show 0. The toolbar counter is left unchanged in edit state, but a
     * folder refresh is queued either way.
     */
    protected void updateCounters() {
        if (getActivity() != null) {
            int counter = 0;
            if (!MailBoxFolder.isVirtual(getCurrentFolderId())) {
                counter = getOrangeFolderCounter(getCurrentFolderId());
            }
            if (!isEditState()) {
                updateToolbarCounter(counter);
            }
            scheduleFolderRefresh();
        }
    }

    /**
     * The counter is also stored as a Long tag under R.id.counter on the activity's toolbar, when
     * the toolbar is present.
     */
    protected void updateToolbarCounter(long counter) {
        getOrCreateCounterView().setCount(counter);
        FragmentActivity activity = getActivity();
        Toolbar toolbar = activity == null ? null : (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTag(R.id.counter, counter);
        }
    }

    private FolderCounterDrawable createCounterView() {
        // Uses the application context, so the drawable, which is cached in folderCounterView,
        // outlives a single activity.
        return new FolderCounterDrawable(getActivity().getApplicationContext());
    }

    protected FolderCounterDrawable getOrCreateCounterView() {
        if (folderCounterView == null) {
            folderCounterView = createCounterView();
        }
        return folderCounterView;
    }

    /**
     * Returns true only when edit state was active and has now been cleared, so a caller can tell
     * whether the event was used.
     */
    @Override
    public boolean removeDialogs() {
        boolean isEditState = false;
        if (isEditState()) {
            getMailsAdapter().deselectAll();
            getMessagesController().getMetaThreadsAdapter().deselectAll();
            setEditModeEnabled(false);
            isEditState = true;
        }
        return isEditState;
    }

    /**
     * Pull-to-refresh handler set by setupRefresh. Open quick-action panels are closed and the
     * pull-to-refresh trace starts before the reload.
     */
    protected class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            resetAdapterState();
            PerformanceMonitor.getInstance(getContext().getApplicationContext()).getPullToRefreshTrace().start();
            // When refreshing is not possible the spinner is stopped at once, but the reload
            // request and notification clearing below still run.
            if (!RefreshHelper.canRefresh(getContext())) {
                swipeRefresh.setRefreshing(false);
            }
            requestReload();
            clearNotifications(dataManager.getMailboxContext());
        }
    }

    public MailViewCallbacks getHostActivity() {
        return hostCallbacks;
    }

    public long getCurrentFolderId() {
        return dataManager.getCurrentFolderId();
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    /**
     * The adapter host is the extra object of the composite adapter wrapped by the controller's
     * endless adapter; these casts fail if that chain changes.
     */
    protected AdapterListeners getAdapterHost() {
        return (AdapterListeners) ((AbstractCompositeAdapter) getMessagesController().getEndlessAdapter().getWrappedAdapter()).getExtra();
    }

    /**
     * Checks that the list has an adapter before reaching the adapter host.
     */
    public void resetAdapterState() {
        if (recyclerView.getAdapter() != null) {
            getAdapterHost().clearQuickActionSelections();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Builds header info for the clicked item through the current controller and hands a
     * GetMessageEvent to the host, which needs the fragment attached.
     */
    @Override
    public void onItemClick(BaseMailMessagesAdapter.ItemHolder<MailListItem.MailListItemHolder, ? extends MailItem<?>> holder) {
        MailItem<?> item = holder.getItem();
        MailViewFragment.HeaderInfo info = getHeaderInfoForItem(messagesController, item);
        MailViewFragment.GetMessageEvent event = new MailViewFragment.GetMessageEvent(this, info, false);
        hostCallbacks.onMessageLoaded(event);
    }

    @Override
    public void onBannersHidden() {
    }

    @Override
    public void onBannersUpdated() {
    }

    @Override
    public void onBannersChanged(Command<?, ?> task, BannersContent oldBannersContent, BannersContent newBannersContent) {
    }

    protected void clearNotifications(MailboxContext context) {
        // Clears notifications for the given context's login, limited to its folder id.
        ClearNotificationParams params = new ClearNotificationParams.Builder(context.getProfile().getLogin())
                .setFolderId(context.getFolderId()).build();
        NotificationHandler.from(getActivity()).clearNotification(params);
    }

    /**
     * Passes both counts to buildTitle in the order given; FolderRefreshEvent calls this with the
     * total count first and the selected count second.
     */
    protected void setTitleForCounts(int itemsCount, int messagesCount) {
        setupActionBarTitle(buildTitle(itemsCount, messagesCount));
        getActivity().invalidateOptionsMenu();
    }

    /**
     * A blank custom view is set, together with the fixed display options mask, so the plain title
     * shows.
     */
    protected void setupActionBarTitle(String title) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(title);
        actionBar.setCustomView(new View(getActivity()));
        actionBar.setDisplayOptions(12);
    }

    /**
     * Each scroll state change reaches the base hide-on-scroll behaviour first. When the list
     * comes to rest a snippet prefetch is scheduled; any other state cancels it and closes
     * quick-action panels.
     */
    private class ScrollPrefetchListener extends HideOnScrollListener {
        private DelayedSnippetsPrefetch prefetchTask;

        public ScrollPrefetchListener(MailsAbstractFragment mailsAbstractFragment, VisibilityAnimator.VisibilityController controller) {
            super(mailsAbstractFragment.getActivity(), controller);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            if (recyclerView.getAdapter() != null) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    schedulePrefetch(recyclerView);
                } else {
                    cancelPrefetch();
                    resetAdapterState();
                }
            }
        }

        /**
         * Cancelling first leaves at most one pending prefetch; it runs once the list has stayed
         * idle for 1000 ms.
         */
        private void schedulePrefetch(RecyclerView recyclerView) {
            cancelPrefetch();
            prefetchTask = new DelayedSnippetsPrefetch();
            recyclerView.postDelayed(prefetchTask, 1000L);
        }

        /**
         * Removes the task from the fragment's current list, which may differ from the one it was
         * posted to after a view rebuild.
         */
        public void cancelPrefetch() {
            if (getRecyclerView() != null && prefetchTask != null) {
                getRecyclerView().removeCallbacks(prefetchTask);
            }
        }
    }

    private class DelayedSnippetsPrefetch implements Runnable {
        @Override
        public void run() {
            // Skipped when the fragment is no longer added; otherwise it asks the data manager to
            // prefetch the contents of the messages now on screen.
            if (isAdded()) {
                List<String> ids = snippetsCollector.collectVisibleIds(getRecyclerView());
                dataManager.prefetchMailContents(ids);
            }
        }
    }

    /**
     * Gives the holder's banner position as text and reports items as not selectable.
     */
    public static class ItemTextProvider {
        public String getItemText(BaseMailMessagesAdapter.ItemHolder<MailListItem.MailListItemHolder, ? extends MailItem<?>> holder) {
            return String.valueOf(holder.getBannerPosition());
        }

        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Thrown by onRequestResult when no activity is present; the metadata list is part of both
     * toString and getMessage.
     */
    private static class MetaDataStateException extends IllegalStateException {

        private static final long serialVersionUID = -1787818555918605528L;
        private final List<String> mMetaData;

        private MetaDataStateException(final List<String> metaData) {
            mMetaData = metaData;
        }

        @Override
        public String toString() {
            return super.toString() + " MetaData : " + Arrays.toString(mMetaData.toArray());
        }

        @Override
        public String getMessage() {
            // Returns toString, so the message also includes the class name and the metadata list.
            return toString();
        }
    }

    /**
     * Each quick action acts on a single message id through the edit mode controller and then
     * marks the tracker, so hiding the panel afterwards logs nothing.
     */
    protected void performMarkAction(MarkOperation markOperation, Comparable<?> mailId) {
        getEditModeController().markItems(markOperation, new Comparable[]{mailId});
        quickActionTracker.onActionPerformed();
    }

    protected void performMoveAction(Comparable<?> mailId) {
        getEditModeController().requestMoveToFolder(mailId);
        quickActionTracker.onActionPerformed();
    }

    protected void performMoveToTrashAction(Comparable<?> mailId) {
        // Moves to trash with an empty list as the first argument and the single id.
        getEditModeController().requestMoveToTrash(Collections.emptyList(), mailId);
        quickActionTracker.onActionPerformed();
    }

    protected void performRemoveFromTrashAction(Comparable<?> mailId) {
        getEditModeController().requestRemoveFromTrash(mailId);
        quickActionTracker.onActionPerformed();
    }

    protected void performNoSpamAction(Comparable<?> mailId) {
        getEditModeController().requestMarkNoSpam(new Comparable[]{mailId});
        quickActionTracker.onActionPerformed();
    }

    protected void performSpamAction(Comparable<?> mailId) {
        getEditModeController().requestMarkSpam(mailId);
        quickActionTracker.onActionPerformed();
    }

    public class MarkOperationClickListener extends MailClickListener {

        private final MarkOperation operation;

        public MarkOperationClickListener(MarkOperation operation, Comparable<?> mailId) {
            super(mailId);
            this.operation = operation;
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            performMarkAction(operation, mailId);
        }
    }

    public class SpamClickListener extends MailClickListener {
        public SpamClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            performSpamAction(mailId);
        }
    }

    public class NoSpamClickListener extends MailClickListener {

        private NoSpamClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            performNoSpamAction(mailId);
        }
    }

    public final class MoveClickListener extends MailClickListener {
        public MoveClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            performMoveAction(mailId);
        }
    }

    public final class TrashClickListener extends MailClickListener {

        public TrashClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            // Removing for good is used only when the current folder id equals FOLDER_ID_TRASH; every
            // other folder goes to the move-to-trash path.
            if (getCurrentFolderId() == MailBoxFolder.FOLDER_ID_TRASH) {
                performRemoveFromTrashAction(mailId);
            } else {
                performMoveToTrashAction(mailId);
            }
        }
    }

    public class ArchiveClickListener extends MailClickListener {

        public ArchiveClickListener(Comparable<?> mailId) {
            super(mailId);
        }

        @Override
        public void performAction(Comparable<?> mailId) {
            // Asks the edit mode controller to archive the single message.
            getEditModeController().requestArchive(mailId);
        }
    }

    /**
     * Binds a quick-action button to one message id. A null id is rejected at creation, and a
     * click does nothing once the current mails adapter can no longer find that id.
     */
    public abstract class MailClickListener implements View.OnClickListener {
        private Comparable<?> mailId;

        public MailClickListener(Comparable<?> mailId) {
            if (mailId == null) {
                throw new IllegalArgumentException("mailId is empty");
            }
            this.mailId = mailId;
        }

        @Override
        public void onClick(View v) {
            if (hasMailItem()) {
                performAction(mailId);
            }
        }

        public abstract void performAction(Comparable<?> mailId);

        private boolean hasMailItem() {
            return getMessagesController().getMailsAdapter().findItem(mailId) != null;
        }
    }

    /**
     * Follows one quick-action panel from being shown to being hidden. It logs "HideNoAction" only
     * when the panel belonged to the mails adapter and no perform*Action ran in between.
     */
    private class QuickActionTracker {
        private boolean actionSelected;
        private boolean actionHandled;

        void onQuickActionsShown(QuickActionsAdapter.QuickActionHolder holder) {
            actionSelected = false;
            // Holders that belong to another adapter set this false, so their hiding is never
            // logged.
            actionHandled = getMessagesController().getMailsAdapter().isOwnHolder(holder);
        }

        void onActionPerformed() {
            actionSelected = true;
        }

        void onQuickActionsHidden() {
            // For example: shown on a mail row, then hidden with no tap gives selected false and
            // handled true, so the event is logged; a trash tap in between sets selected true, so
            // nothing is logged.
            if (!actionSelected && actionHandled) {
                sendHideNoActionAnalytics();
            }
        }

        @Analytics
        private void sendHideNoActionAnalytics() {
            ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("action", String.valueOf("HideNoAction"));
            params.put("metathread", String.valueOf(isMetaThreadFolder()));
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", params);
            }
        }
    }

    /**
     * Reads the current folder and updates the title. In edit state it shows the counts; otherwise
     * it lets the subclass show the folder; in both cases it then shows the folder name. A missing
     * folder completes the event with no UI change.
     */
    private static class FolderRefreshEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        private static final long serialVersionUID = -1734998905594454374L;

        protected FolderRefreshEvent(MailsAbstractFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            // Authorization is checked before any folder is read.
            dataManager.checkAuthAccessOrThrow();
            MailBoxFolder folder = dataManager.getFolder(holder, dataManager.getCurrentFolderId());
            if (folder == null) {
                onEventComplete();
            } else {
                MailsAbstractFragment fragment = getFragmentOrThrow();
                if (fragment.getActivity() != null) {
                    if (fragment.isEditState()) {
                        // First argument: the folder's message count plus the number of
                        // meta-thread rows; second: the selected mails plus the selected meta
                        // threads.
                        fragment.setTitleForCounts(
                                folder.getMessagesCount() + fragment.getMessagesController().getMetaThreadsAdapter().getItemCount(),
                                fragment.getMailsAdapter().getSelectedCount() + fragment.getMessagesController().getMetaThreadsAdapter().getSelectedCount());
                    } else {
                        fragment.showFolder(folder);
                    }
                    fragment.showTitle(fragment.getCurrentFolderName());
                }
                LOG.d("remove access event " + this);
                onEventComplete();
            }
        }
    }

    /**
     * Computes the counter shown on the toolbar and stores it for getCounter; access must have run
     * before the value is read.
     */
    protected static class GetOrangeFolderCounterEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        private static final long serialVersionUID = 6482791130592544109L;

        private int counter;
        private final long mFolderId;

        protected GetOrangeFolderCounterEvent(MailsAbstractFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            counter = countOrangeUnread(holder, mFolderId, getDataManagerOrThrow());
            onEventComplete();
        }

        /**
         * Sums the unread counts of real folders other than the current one, trash, spam and
         * all-mail, then adds the unread count of every account except this one. For example,
         * accounts total 12, this account 5, counted folders 3 and 4 give 12 - 5 + 7 = 14. A null
         * folder list gives 0.
         */
        private int countOrangeUnread(AccessCallBackHolder h, long currentFolderId, CommonDataManager dataManager) throws AccessibilityException {
            List<MailBoxFolder> folders = dataManager.getRealFolders(h);
            if (folders != null) {
                int foldersUnread = 0;
                for (MailBoxFolder folder : folders) {
                    boolean skip = folder.getId().longValue() == currentFolderId || MailBoxFolder.isTrash(folder) || MailBoxFolder.isSpam(folder) || MailBoxFolder.isAllMail(folder);
                    if (!skip) {
                        foldersUnread += folder.getUnreadMessagesCount();
                    }
                }
                MailboxProfile profile = dataManager.getMailboxContext().getProfile();
                return dataManager.getAccountsUnreadCount() - dataManager.getAccountUnreadCount(profile.getLogin()) + foldersUnread;
            }
            return 0;
        }

        /**
         * When access is denied the mail list is cleared, provided the fragment still exists.
         */
        @Override
        public void onAccessDenied() {
            MailsAbstractFragment fragment = getFragment();
            if (fragment != null) {
                fragment.getMailsAdapter().clearItems();
            }
        }

        protected int getCounter() {
            return counter;
        }
    }

}
