/*
 * Hosts the mail list screen: a list fragment and a folders fragment in a left drawer, an optional
 * second pane for an open message, a toolbar that hides and shows, and a floating reply menu. A
 * small enum state machine holds the action bar mode (standard or meta-thread folder). It is saved
 * across recreation and decides what Back and Home do. Lifecycle callbacks pair up listener
 * registration: data-manager listeners go on in onResume and off in onPause, and the drawer
 * listener goes on in onPostResume and off in onStop. Account, folder and edit-mode events from
 * the fragments change the data manager's current folder, reset the action bar mode and update
 * toolbar visibility.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;
import com.bridelio.android.view.web.MailWebView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.IgnoreFolders;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.mailbox.ReplyMessageMenuFragment;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorialFragment;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.LogoutListener;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.uikit.animation.HeaderVisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator.AbstractVisibilityHost;
import ru.pelraro.uikit.animation.VisibilityAnimator.VisibilityController;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends TwoPanelActivity implements MailWebView.ActionModeListener,
        AdapterListeners.QuickActionsListener, FloatingMenuFragment.FloatingMenuListener, SnackbarHost,
        DataManager.AccountsChangeListener, DataManager.LogoutLastAccountListener, DataManager.OnFolderNotExistsListener,
        LogoutListener, ActivityCallbacks, ActivityScreenCallbacks, CommandConfig, PanelHost, ContentHost, NavigationHost {

    private static final Log log = Log.getLog(SlideStackActivity.class);

    /**
     * Cached list fragment; stays null until onMailsFragmentReady runs, so callers here must
     * handle null.
     */
    private MailsFragment mFront;
    private ExpandedDrawerLayout mDrawerLayout;
    /**
     * A single final instance, so that add and remove in register/unregisterDrawerListener always
     * refer to the same listener object.
     */
    @NonNull
    private final FolderDrawerListener mDrawerListener = new FolderDrawerListener();
    /**
     * Created lazily by getVisibilityAnimator and replaced whenever action mode starts or ends, so
     * it always animates the header that is currently shown.
     */
    private VisibilityAnimator toolbarController;
    /**
     * Starts as STANDARD and is written to and read from the saved-state bundle, so a meta-thread
     * mode survives recreation.
     */
    private ActionBarConfiguration actionBarConfiguration = ActionBarConfiguration.STANDARD;

    /**
     * Created lazily by getVisibilityController.
     */
    private VisibilityController mActionModeController;
    /**
     * Fallback snackbar display, bound to the coordinator layout; used only while mFront is still
     * null.
     */
    private SnackbarUpdater snackbarUpdater;

    @Override
    @Analytics
    @UseCaseAnalytics
    protected void onCreate(Bundle savedInstanceState) {
        // Records the start timestamp before super.onCreate, so the trace covers the whole
        // creation.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.SlideStackActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_stack);
        // The saved mode must be restored before anything configures the action bar from it.
        restoreActionBarConfiguration(savedInstanceState);
        initToolbar();
        setupDrawer();
        ViewGroup coordinatorLayout = (ViewGroup) findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(coordinatorLayout, getLayoutInflater(), getContext());
        new AnalyticsCommand(this).execute(RequestArbiter.from(this));
        // Dispatches an account-access event for the current accessor fragment, so account state
        // is checked on every creation.
        dispatchAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessorFragment()));

        // LinkedHashMap keeps the parameters in insertion order: fromPush, Thread, Folder_name.
        Map<String, String> eventParameters = new LinkedHashMap<>();
        boolean isLaunchedFromPush = isLaunchFromPush();
        eventParameters.put("fromPush", String.valueOf(isLaunchedFromPush));
        final ThreadInfoProvider threadInfoProvider = new ThreadInfoProvider(getApplicationContext());
        // getThreadId must be called before hasNoProfile below, because that flag is set only as a
        // side effect of getThreadId.
        eventParameters.put("Thread", String.valueOf(threadInfoProvider.getThreadId("")));
        boolean skipAnalytics = threadInfoProvider.hasNoProfile();
        final FoldersFragment.FolderStateHelper folderStateHelper = new FoldersFragment.FolderStateHelper();
        eventParameters.put("Folder_name", String.valueOf(folderStateHelper.getStatisticName(currentFolderId())));
        // The view event is skipped when there is no profile or the current folder is custom. For
        // example, with a profile and a non-custom folder, skipAnalytics stays false and the event
        // is sent.
        skipAnalytics = skipAnalytics || folderStateHelper.isCustomFolder();
        // Subclasses that implement IgnoreFolders never send this event or the use-case tracking
        // below.
        if (!(this instanceof IgnoreFolders) && !skipAnalytics) {
            AnalyticsTracker.from(this).sendEvent("MessageList_View", eventParameters);
        }
        String skipTrackingKey = String.valueOf("");
        if (!(this instanceof IgnoreFolders)) {
            AnalyticsTracker.from(this).trackUseCase(MailListUseCase.SLIDESTACK_ONCREATE, skipTrackingKey);
        }
    }

    /**
     * Does nothing on a fresh start, which leaves the field's STANDARD default in place.
     */
    private void restoreActionBarConfiguration(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            actionBarConfiguration = (ActionBarConfiguration) savedInstanceState.getSerializable("extra_action_bar_configuration");
        }
    }

    private void setupDrawer() {
        mDrawerLayout = (ExpandedDrawerLayout) findViewById(R.id.drawer_layout);
        final View folderFragment = mDrawerLayout.findViewById(R.id.folders_fragment_frame);
        ViewGroup.LayoutParams params = folderFragment.getLayoutParams();
        // Sizes the folder drawer from a computed width instead of the layout's own value.
        params.width = ExpandedDrawerLayout.getDrawerWidth(getApplicationContext());
        folderFragment.setLayoutParams(params);
        // The fragments are added only when their tag is absent. After recreation the fragment
        // manager has already restored them, and adding again would create duplicates.
        if (getSupportFragmentManager().findFragmentByTag("navigation_drawer_mails") == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mail_fragment_frame, new MailsFragment(), "navigation_drawer_mails")
                    .commit();
        }

        if (getSupportFragmentManager().findFragmentByTag("navigation_drawer_folders") == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.folders_fragment_frame, new FoldersFragment(), "navigation_drawer_folders")
                    .commit();
        }
        // Runs the commits at once, so getMailsFragment and the other tag lookups find the
        // fragments right after onCreate.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void registerDrawerListener() {
        // Removing first keeps registration idempotent, so repeated onPostResume calls never
        // attach the listener twice.
        unregisterDrawerListener();
        mDrawerLayout.addDrawerListener(mDrawerListener);
    }

    private void unregisterDrawerListener() {
        mDrawerLayout.removeDrawerListener(mDrawerListener);
    }

    private void initToolbar() {
        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        CustomToolbar customToolbar = toolbar;
        setSupportActionBar(customToolbar);
        TextView title = (TextView) customToolbar.getTitleChildView();
        // Ellipsizes long folder titles in the middle, so both the start and the end stay visible.
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.SlideStackActivity");
        super.onResume();
        // Asks the animator for its first visibility update once the activity is in the
        // foreground.
        getVisibilityAnimator().scheduleInitialUpdate();
        getDataManager().addAccountsChangeListener(this);
        getDataManager().addOnFolderNotExistsListener(this);
        // On every resume, a non-meta folder forces the mode back to STANDARD. A meta folder keeps
        // the current mode.
        resetIfNotMetaFolder();
    }

    private void resetIfNotMetaFolder() {
        if (!MailBoxFolder.isMetaFolder(currentFolderId())) {
            resetActionBarConfiguration();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("extra_action_bar_configuration", actionBarConfiguration);
    }

    @Override
    protected boolean canShowMail(MailViewFragment.HeaderInfo<?> header) {
        return super.canShowMail(header)
                && isHeaderFromCurrentFolder(header)
                && getMailsFragment().getRecyclerView() != null;
    }

    @Override
    protected boolean isTwoPanelEnabled() {
        // Turns off the second pane while the list is in edit (selection) state.
        return super.isTwoPanelEnabled() && !getMailsFragment().isEditState();
    }

    /**
     * Returns false when the header has no account name or no profile is loaded. For example, with
     * current account "a", a virtual current folder and a header from "a" in any folder, the
     * result is true. With a real folder of id 5, the header's folder id must also be 5.
     */
    public boolean isHeaderFromCurrentFolder(MailViewFragment.HeaderInfo<?> header) {
        MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
        String currentAccountName = profile == null ? null : profile.getLogin();
        long currentFolderId = getDataManager().getCurrentFolderId();
        return header.getAccountName() != null
                && header.getAccountName().equals(currentAccountName)
                && (MailBoxFolder.isVirtual(currentFolderId) || header.getFolderId() == currentFolderId);
    }

    /**
     * Boxes the data manager's folder id for the helpers that take a Long.
     */
    private Long currentFolderId() {
        return getDataManager().getCurrentFolderId();
    }

    @Nullable
    @Override
    protected ViewGroup findSecondaryContainer() {
        return (ViewGroup) findViewById(R.id.mail_view_fragment_container);
    }

    @Nullable
    @Override
    protected RelativeLayoutPosition findLayoutPosition() {
        return (RelativeLayoutPosition) findViewById(R.id.container);
    }

    @Nullable
    @Override
    protected MailsAbstractFragment getListFragment() {
        return mFront;
    }

    @Nullable
    @Override
    protected FloatingMenuFragment createReplyMenuFragment() {
        return new ReplyMessageMenuFragment();
    }

    @Nullable
    @Override
    protected ViewGroup findReplyMenuContainer() {
        return (ViewGroup) findViewById(R.id.floating_menu_fragment_container);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only the FACEBOOK_LIKE and PLUS_ONE results go to the list fragment, and they go there
        // before the parent handles the result.
        if (isMailsResultCode(requestCode) && mFront != null) {
            mFront.onRequestResult(requestCode, resultCode, data);
        }

        super.onRequestResult(requestCode, resultCode, data);
    }

    private boolean isMailsResultCode(RequestCode requestCode) {
        return requestCode == RequestCode.FACEBOOK_LIKE || requestCode == RequestCode.PLUS_ONE;
    }

    @Override
    public void onMailsFragmentReady() {
        // Caches the fragment only the first time; later calls keep the first instance.
        if (mFront == null) {
            mFront = getMailsFragment();
        }
        super.onMailsFragmentReady();
    }

    @Override
    public boolean isMetaThreadsMode() {
        return actionBarConfiguration == ActionBarConfiguration.META_THREADS;
    }

    @Override
    protected boolean handleDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        // Claims a dialog result only when it is RESULT_OK and the request code maps to an
        // EntityAction.
        return resultCode == RESULT_OK && EntityAction.from(requestCode) != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so the data manager holds no listeners while the
        // activity is paused.
        getDataManager().removeAccountsChangeListener(this);
        getDataManager().removeOnFolderNotExistsListener(this);
    }

    @Override
    protected void onStop() {
        // Unregisters the drawer listener before the activity stops; onPostResume registers it
        // again.
        updateReplyMenu();
        super.onStop();
    }

    @Override
    @Analytics
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before sanitizing and dispatching, so that getIntent and
        // isLaunchFromPush see the new intent.
        setIntent(intent);
        sanitizeIntent(intent);
        dispatchAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessorFragment()));

        // Same view event as onCreate, but without the Thread parameter; only a custom folder
        // suppresses it.
        Map<String, String> eventParameters = new LinkedHashMap<>();
        boolean isLaunchedFromPush = isLaunchFromPush();
        eventParameters.put("fromPush", String.valueOf(isLaunchedFromPush));
        FoldersFragment.FolderStateHelper folderStateHelper = new FoldersFragment.FolderStateHelper();
        eventParameters.put("Folder_name", String.valueOf(folderStateHelper.getStatisticName(currentFolderId())));
        boolean skipAnalytics = folderStateHelper.isCustomFolder();
        if (!(this instanceof IgnoreFolders) && !skipAnalytics) {
            AnalyticsTracker.from(this).sendEvent("MessageList_View", eventParameters);
        }
    }

    @Override
    protected void processLaunchIntent() throws AccessibilityException {
        if (isOpenMetaThreadFolderIntent(getIntent())) {
            // A missing extra falls back to folder id 0.
            long folderId = getIntent().getLongExtra("extra_meta_thread_folder", 0);
            // The mode is set before the folder changes, so the refresh and configureActionBar
            // both see META_THREADS.
            actionBarConfiguration = ActionBarConfiguration.META_THREADS;
            setFolderAndRefresh(folderId);
            actionBarConfiguration.configureActionBar(this);
            // Replaces the launch intent with a plain one, so a later getIntent no longer carries
            // the meta-thread action.
            setIntent(new Intent(this, SlideStackActivity.class));
        } else {
            super.processLaunchIntent();
        }
    }

    private boolean isOpenMetaThreadFolderIntent(@NonNull Intent intent) {
        // The action is compared against a string resource; an intent with a null action never
        // matches.
        return getString(R.string.action_open_meta_thread_folder).equals(intent.getAction());
    }

    @Override
    public void onFolderSelected(Long id) {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        // Choosing a folder from the drawer always leaves meta-thread mode.
        resetActionBarConfiguration();
        setFolderAndRefresh(id);
    }

    private void setFolderAndRefresh(long folderId) {
        getDataManager().setFolderId(folderId);
        // Every folder change goes through onMailViewRefresh, which also makes the toolbar visible
        // again.
        onMailViewRefresh();
    }

    @Override
    public void onMailViewRefresh() {
        super.onMailViewRefresh();
        getVisibilityAnimator().setVisibleState(true, false);
    }

    MailsFragment getMailsFragment() {
        // Looks up the fragment by tag each time. Unlike mFront, this finds the fragment as soon
        // as setupDrawer has run.
        return (MailsFragment) getSupportFragmentManager().findFragmentByTag("navigation_drawer_mails");
    }

    @Override
    public void onAccountSelected(MailboxProfile profile) {
        // Hands the profile switch to an access event, which also resets the folder id once access
        // succeeds.
        setAccountEvent(new AccountSwitchEvent(this, profile));
        onMailViewRefresh();
    }

    @Override
    public void onFolderNameChanged(String selectedFolderName) {
        super.onFolderNameChanged(selectedFolderName);
        // Shows the toolbar when the folder name changes. The second argument is true only while a
        // message is open.
        getVisibilityAnimator().setVisibleState(true, isMailViewOpen());
    }

    @Override
    public void onReplyMenuAction() {
        FloatingMenuFragment menuFragment = getReplyMenuFragment();
        if (menuFragment != null) {
            // Delegates to the floating menu by simulating a tap on its main button.
            menuFragment.getMainButton().performClick();
        }
    }

    @Override
    public VisibilityAnimator getVisibilityAnimator() {
        if (toolbarController == null) {
            toolbarController = createToolbarController(false);
        }
        return toolbarController;
    }

    private VisibilityAnimator createToolbarController(final boolean actionMode) {
        // Action mode animates the action-mode bar; otherwise it animates the regular toolbar
        // layout.
        final int headerId = actionMode ? R.id.action_mode_bar : R.id.toolbar_layout;
        return HeaderVisibilityAnimator.create(findViewById(R.id.container), findViewById(headerId),
                BaseSettingsActivity.isHideToolbarOnScrollEnabled(this));
    }

    @Override
    public VisibilityController getVisibilityController() {
        if (mActionModeController == null) {
            mActionModeController = new ToolbarActionModeCallbacks();
        }
        return mActionModeController;
    }

    public void applyNavigationIcon(Drawable drawable) {
        // Delegates to the current mode: STANDARD uses the given drawable, META_THREADS always
        // uses the up arrow.
        actionBarConfiguration.setNavigationIcon(this, drawable);
    }

    @Override
    public void onEditModeChanged(boolean showActionsBar) {
        super.onEditModeChanged(showActionsBar);
        // The options menu is turned off while the selection actions bar is shown.
        setMenuEnabled(!showActionsBar);
        final MailViewFragment fragment = getMailViewFragment();
        // Entering edit mode on the list ends any text-selection action mode in the open message.
        if (fragment != null && showActionsBar) {
            fragment.finishActionMode();
        }

        final FloatingMenuFragment menuFragment = getReplyMenuFragment();
        if (menuFragment != null) {
            if (showActionsBar) {
                menuFragment.collapseMenu();
            }
            MailViewFragment.HeaderInfo informationForTopHeader = getCurrentHeaderInfo();
            // Hides the reply button only when the top header comes from the outbox. With no
            // current header, the button is shown.
            boolean showReply = !(informationForTopHeader != null && MailBoxFolder.isOutbox(informationForTopHeader.getFolderId()));
            menuFragment.setMainButtonVisible(showReply);
        }

        // Entering edit mode forces the toolbar visible; leaving edit mode leaves visibility as it
        // is.
        if (showActionsBar) {
            getVisibilityAnimator().setVisibleState(true, isMailViewOpen());
        }

        getTabletToolbar().setMenuVisible(!showActionsBar);
        // Rebuilds the options menu, so items follow the new edit state.
        getSupportActionBar().invalidateOptionsMenu();
    }

    public CustomTabletLandscapeToolbar getTabletToolbar() {
        return (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
    }

    private boolean isMailViewOpen() {
        return getMailViewFragment() != null;
    }

    @Override
    public void onSelectionCountChanged(int selectedCount, int totalCount) {
        // Rebuilds the menu on every selection change, so items that depend on the count refresh;
        // the counts themselves are not used.
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onActionModeStarted() {
        getMailsFragment().invalidateItemDecorations();
        // INVISIBLE rather than GONE keeps the toolbar's layout space while the action-mode bar is
        // drawn in its place.
        findViewById(R.id.toolbar_layout).setVisibility(View.INVISIBLE);
        // The visibility animator now has to drive the action-mode bar, so it is recreated.
        toolbarController = createToolbarController(true);
        FloatingMenuFragment menuFragment = getReplyMenuFragment();
        if (menuFragment != null) {
            // Re-registers the reply menu's listener after the toolbar swap.
            menuFragment.registerMenuListener();
        }
        getMailViewFragment().setupToolbar();
    }

    @Override
    public void onActionModeFinished() {
        // Reverses onActionModeStarted: shows the toolbar again and rebinds the animator to it.
        findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
        toolbarController = createToolbarController(false);
        FloatingMenuFragment menuFragment = getReplyMenuFragment();
        if (menuFragment != null) {
            menuFragment.registerMenuListener();
        }
        getMailViewFragment().setupToolbar();
    }

    @Override
    public View getAnchorView() {
        // Prefers the second pane. Without one it uses the list fragment's view, or null when that
        // fragment is absent.
        return hasSecondaryContainer() ? findSecondaryContainer()
                : (getMailsFragment() == null ? null : getMailsFragment().getView());
    }

    @Override
    public void onReplyClick() {
        // The reply, reply-all and forward clicks do nothing when no message view is open.
        if (getMailViewFragment() != null) {
            getMailViewFragment().reply();
        }
    }

    @Override
    public void onReplyAllClick() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().replyAll();
        }
    }

    @Override
    public void onForwardClick() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().forward();
        }
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        // Hands the logout to the splash screen with the profile's login, then closes this screen.
        SplashScreenActivity.startLogout(this, profile.getLogin());
        finish();
    }

    public void hideReplyMenu() {
        // Looks up the drawer by id rather than using mDrawerLayout, so it does nothing if the
        // view is absent; it only closes the left drawer.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registers the drawer listener after the resume work has finished.
        registerDrawerListener();
    }

    public void updateReplyMenu() {
        // Only unregisters the drawer listener; onStop calls this.
        unregisterDrawerListener();
    }

    @Override
    public void onAccountLoggedIn(@NonNull MailboxProfile profile) {
        resetActionBarConfiguration();
        // Refreshes the folders list at once if it is visible; otherwise the next drawer open
        // refreshes it.
        refreshFoldersIfDrawerOpen();
    }

    private void refreshFoldersIfDrawerOpen() {
        if (isDrawerOpen()) {
            FoldersFragment folders = (FoldersFragment) findFragmentByTag("navigation_drawer_folders");
            folders.onChanged();
        }
    }

    @Override
    public void onAccountLoggedOut(@NonNull MailboxProfile profile) {
        resetActionBarConfiguration();
    }

    private void resetActionBarConfiguration() {
        // Every reset also reconfigures the action bar, so the list's edit menu matches STANDARD.
        actionBarConfiguration = ActionBarConfiguration.STANDARD;
        actionBarConfiguration.configureActionBar(this);
    }

    @Override
    public void onFolderNotExists() {
        resetActionBarConfiguration();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the drawer, dismiss list dialogs, let the mode consume
        // it (META_THREADS returns to STANDARD), and only then use the default behaviour.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            MailsAbstractFragment fragment = (MailsAbstractFragment) findFragmentByTag("navigation_drawer_mails");
            boolean backPressed = fragment != null && fragment.removeDialogs();
            // Short-circuit evaluation: the mode is asked only if no dialog was removed.
            backPressed = backPressed || actionBarConfiguration.onBackPressed(this);
            if (!backPressed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //Open/close navigation drawer on press menu item.
        boolean result;
        // Reads the key code from the event, not the keyCode argument. The menu key acts like Up
        // and is always consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            onUpPressed();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean handleContentHeightNeeded() {
        // Reports that content height is needed only while a message view is open.
        return getMailViewFragment() != null;
    }

    @Override
    protected void onHeaderShown(MailViewFragment.HeaderInfo header) {
        super.onHeaderShown(header);
        // Passes the shown header on to the list, after the parent has handled it.
        getMailsFragment().onHeaderShown(header);
    }

    @Override
    public void onUpPressed() {
        // In meta-thread mode, Home leaves that mode; in STANDARD it toggles the drawer.
        if (!actionBarConfiguration.onHomePressed(this)) {
            toggleDrawer();
        }
    }

    @Override
    public boolean hasAttachments() {
        return hasSecondaryContainer();
    }

    @Override
    public int getMessageCount() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    private void toggleDrawer() {
        // Ignored while the activity is not resumed.
        if (isActivityResumed()) {
            final boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(Gravity.LEFT);
            // Unlocks the drawer first, so programmatic open or close works even if a lock mode
            // was set.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (isDrawerOpen) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
                final FoldersFragment folderFragment = (FoldersFragment) getSupportFragmentManager()
                        .findFragmentByTag("navigation_drawer_folders");
                // The menu-open tracking is recorded only when the drawer is being opened.
                folderFragment.trackMenuOpen();
            }
        }
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // A cancelled login on a folder with non-zero id switches to folder 0. A cancel on folder
        // 0 moves to the next account, or finishes when there is none.
        if (folder.getId() != 0L) {
            getDataManager().setFolderId(0L);
        } else {
            switchToNextAccountOrFinish();
        }
        super.onFolderLoginCancelled(folder);
    }

    private void switchToNextAccountOrFinish() {
        // Requires the data manager to be a DefaultDataManagerImpl; any other type throws
        // ClassCastException.
        MailboxProfile profile = ((DefaultDataManagerImpl) getDataManager()).getNextMailboxProfile();
        if (profile != null) {
            getDataManager().setAccount(profile);
        } else {
            finish();
        }
    }

    @Override
    public void showEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams) {
        // Closes the drawer so it does not cover the tutorial, but only while resumed.
        if (isActivityResumed() && isDrawerOpen()) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }

        EditModeTutorialFragment fragment = new EditModeTutorialFragment();
        Bundle args = new Bundle();
        args.putParcelable("avatar_params", avatarsParams);
        fragment.setArguments(args);
        // Replaces the content of the container with the tutorial under a tag, which
        // updateEditModeTutorial later looks up.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "EDIT_MODE_TUTORIAL")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void updateEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("EDIT_MODE_TUTORIAL");
        // Does nothing when no tutorial is shown.
        if (fragment != null) {
            ((EditModeTutorialFragment) fragment).updateAvatarsParams(avatarsParams);
        }
    }

    @Override
    public void showTitle(String name) {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Stores the name as the toolbar's view tag, not as its visible title text.
            toolbar.setTag(name);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage snackbar) {
        // Once the list fragment is cached, it shows the snackbar and its result is returned.
        // Before that, the activity's own updater shows it and the result is always true.
        if (mFront != null) {
            return mFront.showSnackbar(snackbar);
        } else {
            snackbarUpdater.show(snackbar);
            return true;
        }
    }

    public static boolean hasTwoPanes(Resources res) {
        // Reads a resource flag, so the answer can differ by screen configuration.
        return res.getBoolean(R.bool.has_two_panes);
    }

    @Override
    protected void onStart() {
        // Records the start timestamp before the parent's onStart runs.
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.SlideStackActivity");
        super.onStart();
    }

    /**
     * Lets visibility hosts switch the toolbar through the current animator.
     */
    public class ToolbarActionModeCallbacks extends AbstractVisibilityHost {
        @Override
        public void setState(boolean on) {
            // Turning on shows the toolbar and passes true as the second argument only while a
            // message is open; turning off passes false for both.
            getVisibilityAnimator().setVisibleState(on, on && isMailViewOpen());
        }
    }

    private class FolderDrawerListener implements ru.pelraro.fragments.view.drawer.DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(View v, float p) {
        }

        /**
         * On open: record the folders view, reset the list adapter's state, force the toolbar
         * visible, then refresh the folders list.
         */
        @Override
        public void onDrawerOpened(View v) {
            FoldersFragment folderFragment = (FoldersFragment) findFragmentByTag("navigation_drawer_folders");
            folderFragment.trackFoldersView();
            MailsAbstractFragment mailsAbstractFragment = getListFragment();
            if (mailsAbstractFragment != null) {
                mailsAbstractFragment.resetAdapterState();
            }
            getVisibilityAnimator().setVisibleState(true, isMailViewOpen());
            folderFragment.onChanged();
        }

        @Override
        public void onDrawerClosed(View v) {
            // Passes the close on to the folders fragment in two steps: first closed, then hidden.
            FoldersFragment folderFragment = (FoldersFragment) findFragmentByTag("navigation_drawer_folders");
            folderFragment.onDrawerClosed();
            folderFragment.onDrawerHidden();
        }

        @Override
        public void onDrawerStateChanged(int state) {
        }
    }

    /**
     * Reports the thread setting of the current profile for analytics.
     */
    static class ThreadInfoProvider {

        /**
         * Set only as a side effect of getThreadId; false until that method has run.
         */
        private boolean hasNoProfile;
        private final Context context;

        ThreadInfoProvider(Context context) {
            // Keeps the application context, so the provider holds no reference to an activity.
            this.context = context.getApplicationContext();
        }

        /**
         * The argument is not used. Returns "" when the data manager, mailbox context or profile
         * is missing. Otherwise it returns "true" or "false", the profile's threads setting.
         */
        public String getThreadId(String ignored) {
            CommonDataManager commonDataManager = CommonDataManager.from(context);
            MailboxProfile profile = null;
            MailboxContext mailboxContext;
            hasNoProfile = commonDataManager == null
                    || (mailboxContext = commonDataManager.getMailboxContext()) == null
                    || (profile = mailboxContext.getProfile()) == null;
            return hasNoProfile ? "" : String.valueOf(ThreadPreferenceActivity.isThreadsEnabledForProfile(context, profile));
        }

        public boolean hasNoProfile() {
            return hasNoProfile;
        }
    }

    private static class AnalyticsCommand extends Command {

        /**
         * Weak reference, so a pending command does not keep a finished activity in memory.
         */
        private WeakReference<Activity> activityRef;

        @Override
        protected Object onExecute(CommandContext context) {
            return runAnalytics(context);
        }

        public AnalyticsCommand(Activity activity) {
            // Builds the command with a null parameter; the activity is held only in activityRef.
            super(null);
            activityRef = new WeakReference<Activity>(activity);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            // Runs on the single executor named "IPC" from the command context.
            return context.getSingleCommandExecutor("IPC");
        }

        protected Void runAnalytics(CommandContext context) {
            // If the activity has already been collected, nothing is reported; the command always
            // returns null.
            Activity activity = activityRef.get();
            if (activity != null) {
                AnalyticsManager.reportActivityStart(activity);
            }
            return null;
        }
    }

    private static class AccountSwitchEvent extends SetAccountEvent<SlideStackActivity> {

        private static final long serialVersionUID = -4559533904620414283L;

        public AccountSwitchEvent(SlideStackActivity target, MailboxProfile profile) {
            super(target, profile);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // After the parent's access logic, the current folder is reset to id 0. The sign-in
            // path below does the same.
            super.access(holder);
            getDataManager().setFolderId(0L);
        }

        @Override
        public void onSignInButtonClick() {
            super.onSignInButtonClick();
            getDataManager().setFolderId(0L);
        }
    }

    /**
     * Action bar mode with its own Back, Home and navigation-icon behaviour. STANDARD never
     * consumes Back or Home. META_THREADS consumes both and falls back to STANDARD.
     */
    private enum ActionBarConfiguration {

        STANDARD {
            @Override
            boolean onBackPressed(@NonNull SlideStackActivity activity) {
                return false;
            }

            @Override
            boolean onHomePressed(@NonNull SlideStackActivity activity) {
                return false;
            }

            @Override
            void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable drawable) {
                setActionBarNavigationIcon(activity, drawable);
            }
        },
        META_THREADS {
            @Override
            boolean onBackPressed(@NonNull SlideStackActivity activity) {
                resetToStandard(activity);
                return true;
            }

            @Override
            boolean onHomePressed(@NonNull SlideStackActivity activity) {
                resetToStandard(activity);
                return true;
            }

            @Override
            void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable drawable) {
                setActionBarNavigationIcon(activity, AppCompatResources.getDrawable(activity, R.drawable.ic_action_up_normal));
            }

            private void resetToStandard(@NonNull SlideStackActivity activity) {
                // Order matters: the mode becomes STANDARD before the folder refresh, then
                // configureActionBar updates the edit menu for STANDARD.
                activity.actionBarConfiguration = STANDARD;
                activity.setFolderAndRefresh(0);
                configureActionBar(activity);
            }
        };

        /**
         * Shared by both modes: refreshes the list fragment's edit menu, and skips this when the
         * list fragment is not cached yet.
         */
        void configureActionBar(@NonNull SlideStackActivity activity) {
            final MailsAbstractFragment fragment = activity.getListFragment();
            if (fragment != null) {
                fragment.updateEditMenu();
            }
        }

        abstract boolean onBackPressed(@NonNull SlideStackActivity activity);

        abstract boolean onHomePressed(@NonNull SlideStackActivity activity);

        abstract void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable drawable);

        protected void setActionBarNavigationIcon(@NonNull Activity activity, @Nullable Drawable drawable) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).setNavigationIcon(drawable);
        }
    }
}
