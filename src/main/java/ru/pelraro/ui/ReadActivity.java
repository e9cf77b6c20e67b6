/*
 * Base activity for reading mail one message at a time in a swipeable pager. onCreate takes the
 * current header from saved state or from the launch intent. If there is none, the screen closes
 * and the slide stack opens. Otherwise it builds the toolbar, floating menu and pager, then
 * dispatches access events. ReadAccessEvent passes its checks and installs the pager adapter
 * through setAdapter. The header field holds the mail currently shown: setCurrentHeader mirrors it
 * into the adapter, and page selection, adapter changes and entity actions move it and return it
 * as the activity result. Mail pages are found by scanning the fragment manager, and tutorial
 * counters live in default shared preferences.
 */
package ru.pelraro.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.my.mail.R;
import com.bridelio.android.view.web.MailWebView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.EndlessViewPagerAdapter;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.fragments.mailbox.HeadersAccessorFragment;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.ScrollableViewPager;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActivityAccess;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.Recoverable;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.animation.HeaderVisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ReadActivity")
public abstract class ReadActivity extends ReadAnalyticsActivity implements MailWebView.ActionModeListener,
        InterstitialsFragment.Callback, FloatingMenuFragment.FloatingMenuListener, SnackbarHost,
        ActivityScreenCallbacks, EmailSuggestView,
        PageChangeListener.PageChangeCallbacks, ViewCallbacks {

    private static final Log log = Log.getLog(ReadActivity.class);

    /**
     * Registered on whichever adapter setAdapter installs and removed from the one it replaces, so
     * every data change of the current adapter re-syncs the pager position through
     * onAdapterChanged.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            ReadActivity.this.onAdapterChanged();
        }
    };

    /**
     * Records how the latest page change happened. onAdapterChanged sets INTERNAL before moving
     * the pager itself. countTutorialAction reads the value before onPageSelected resets it to
     * SWIPE.
     */
    private PageChangeMethod pageChangeMethod = PageChangeMethod.SWIPE;

    /**
     * The mail currently shown and the value behind getCurrentHeaderInfo, saved under
     * current_header and returned as the activity result. Change it through setCurrentHeader so
     * the adapter stays in step.
     */
    private MailViewFragment.HeaderInfo<?> header;

    /**
     * Assigned in onCreate only when a header exists, so it stays null on the early-finish path.
     */
    protected CommonDataManager dataManager;

    protected SimpleAccessor accessor;

    private ClipboardManager clipboardManager;
    /**
     * Built once in onCreate. It is added in onResume and removed in onPause, so it only hears
     * clipboard changes while the screen is in front.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Null on the early-finish path; showSnackbar then returns false instead of showing anything.
     */
    private SnackbarUpdater snackbarUpdater;
    /**
     * Null until ReadAccessEvent passes its checks and calls setAdapter. Until then checkAdapter
     * throws, and the page and header queries return false or null.
     */
    private EndlessViewPagerAdapter adapter;
    private ScrollableViewPager viewPager;
    /**
     * Animator for the bar on screen: the toolbar layout normally, the action-mode bar during
     * action mode. It is created lazily and rebuilt whenever action mode starts or ends.
     */
    private VisibilityAnimator actionController;

    private FloatingMenuFragment floatingMenu;

    /**
     * Limits the tutorial attempt in onMailHeaderLoaded to the first header load of this activity
     * instance.
     */
    private boolean tutorialShown;
    private VisibilityAnimator.VisibilityController actionModeListener;
    /**
     * Set by onPageSelected when the selected index is the end page past all headers, and cleared
     * on any header page.
     */
    private boolean atEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestFeatures();

        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so after recreation the mail last shown is restored,
        // not the one first opened.
        MailViewFragment.HeaderInfo<?> headerInfo = extractHeaderInfo(savedInstanceState);
        setCurrentHeader(headerInfo);

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipListener = new ClipboardChangeListener(clipboardManager);

        // With no header there is nothing to show: the screen closes and the slide stack opens
        // with no selected mail. No view, adapter or menu is set up on this path.
        if (getCurrentHeaderInfo() == null) {
            finish();
            openSlideStack(null);
        } else {
            // Push launches start two performance traces, one for opening the mail and one for
            // loading its content, and record the create use case.
            if (isLaunchFromPush()) {
                PerformanceMonitor monitor = PerformanceMonitor.getInstance(getApplicationContext());
                monitor.getOpenMailByPushTrace().start();
                monitor.getOpenMailByPushLoadContentTrace().start();
                trackCreate(headerInfo.getMailMessageId());
            }
            setContentView(R.layout.read_activity);

            snackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(R.id.coordinator_layout), LayoutInflater.from(getContext()), getContext());
            setupToolbar();

            floatingMenu = ((FloatingMenuFragment) getSupportFragmentManager().findFragmentById(R.id.floating_menu_fragment_container));

            dataManager = CommonDataManager.from(getContext());

            accessor = getAccessor();

            // Actions start disabled. updateMenuState enables them once the current mail reaches
            // LOADED_CONTENT_OK or RENDERED.
            updateFloatingMenu(false);

            dispatchAccessEvent(new BaseMailActivity.ChangeAccountAccessEvent(getAccessorFragment()));

            getSupportActionBar().setTitle("");

            // The pager must exist before the read event below, because its access step ends in
            // setAdapter, which attaches the adapter to viewPager.
            setupViewPager();

            // Carries the saved state and header, so the adapter is built and pager state is
            // restored only after the access checks in ReadAccessEvent succeed.
            dispatchAccessEvent(new ReadAccessEvent(getAccessorFragment(), savedInstanceState, headerInfo));

            InterstitialAdvertisingContentInfo contentInfo =
                    new InterstitialAdvertisingContentInfo(Advertising.Location.READ);

            InterstitialsFragment.show(this, contentInfo, false);
        }
    }

    @UseCaseAnalytics
    private void trackCreate(String id) {
        // String.valueOf turns a null id into the text "null" rather than failing. Tracking is
        // skipped when this instance is AnalyticsExempt.
        String messageId = String.valueOf(id);
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackUseCase(MailViewUseCase.READACTIVITY_ONCREATE, messageId);
        }
    }

    private void requestFeatures() {
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    /**
     * The saved key current_header matches the one written in onSaveInstanceState. The intent key
     * is read only on a first launch.
     */
    private MailViewFragment.HeaderInfo<?> extractHeaderInfo(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return getIntent().getParcelableExtra("extra_mail_header_info");
        } else {
            return savedInstanceState.getParcelable("current_header");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent. The current header is not re-read from it
        // here.
        setIntent(intent);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public VisibilityAnimator getVisibilityAnimator() {
        if (actionController == null) {
            actionController = createActionController(false);
        }
        return actionController;
    }

    /**
     * Uses viewPager, so it must not run before setupViewPager. The animation mode comes from
     * settings on every call.
     */
    private VisibilityAnimator createActionController(boolean isActionMode) {
        View actionBar;
        if (isActionMode) {
            actionBar = findViewById(R.id.action_mode_bar);
        } else {
            actionBar = getToolbarLayout();
        }
        return HeaderVisibilityAnimator.create(viewPager, actionBar, BaseSettingsActivity.getHeaderAnimationMode(this));
    }

    /**
     * Hides the action bar, then points the animator at the action-mode bar. The mail page then
     * rebuilds its toolbar and the floating menu re-registers its listener against the new state.
     */
    @Override
    public void onActionModeStarted() {
        getSupportActionBar().hide();
        actionController = createActionController(true);
        getMailViewFragment().setupToolbar();
        floatingMenu.registerMenuListener();
        actionController.scheduleInitialUpdate();
    }

    @Override
    public void onActionModeFinished() {
        getSupportActionBar().show();
        actionController = createActionController(false);
        getMailViewFragment().setupToolbar();
        floatingMenu.registerMenuListener();
        actionController.scheduleInitialUpdate();
    }

    private void setupViewPager() {
        viewPager = (ScrollableViewPager) findViewById(R.id.view_pager);
        configurePager(viewPager);
    }

    protected void configurePager(ScrollableViewPager viewPager) {
        // An offscreen limit of 1 keeps one neighbouring page alive on each side. The layout
        // listener recomputes which mail page counts as visible after every relayout.
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin));
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMarginDrawable(R.color.view_pager_page_margin_drawable);
        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateFragmentsVisibility();
            }
        });
    }

    /**
     * The old adapter is detached and its headers cleared first, so it no longer drives
     * onAdapterChanged. Calling onChanged directly positions the pager at once instead of waiting
     * for a data change. The save-state listener is added before dispatchCreate so restored pager
     * state reaches the headers accessor. Header-based page listening is used only in single-pane
     * layouts.
     */
    protected void setAdapter(EndlessViewPagerAdapter adapter, Bundle savedInstanceState) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
            this.adapter.clearHeaders();
        }

        this.adapter = adapter;
        this.adapter.refreshCurrentHeader();
        this.adapter.registerDataSetObserver(adapterObserver);
        viewPager.setAdapter(this.adapter);
        adapterObserver.onChanged();

        getPagerState().addSaveStateListener(getHeadersAccessor(getCurrentHeaderInfo()));

        if (savedInstanceState != null) {
            getPagerState().dispatchCreate(savedInstanceState);
        }
        getHeadersAccessor(getCurrentHeaderInfo()).onLoadStarted();

        if (!isSlideStackEnabled()) {
            viewPager.addOnPageChangeListener(new HeaderPageListener(this, this.adapter));
        }
    }

    private EndlessViewPagerAdapter createAdapter(MailViewFragment.HeaderInfo<?> headerInfo) {
        // The headers accessor is shared: getHeadersAccessor reuses the tagged fragment when one
        // exists.
        return new EndlessViewPagerAdapter(this, getSupportFragmentManager(), headerInfo, getHeadersAccessor(headerInfo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is re-applied on every resume, because onPause hid all mail pages.
        getVisibilityAnimator().scheduleInitialUpdate();
        registerClipListener();
        updateFragmentsVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops clipboard listening and hides all pages while the screen is in the background.
        unregisterClipListener();
        pauseFragments();
    }

    private void registerClipListener() {
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    private void unregisterClipListener() {
        clipboardManager.removePrimaryClipChangedListener(clipListener);
    }

    @Override
    public void onAccessCheckRequested() {
        super.onAccessCheckRequested();
        if (isSlideStackEnabled()) {
            setResultHeader(RESULT_OK, getCurrentHeaderInfo());
            prepareToClose();
            finishBackPressed();
        }
    }

    /**
     * Before the screen hands its header back and closes, every mail page is hidden (keeping its
     * scroll position) and the floating menu is folded.
     */
    private void prepareToClose() {
        for (MailViewFragment currFragment : getMailViewFragments()) {
            currFragment.onPageHidden();
        }
        if (floatingMenu != null) {
            floatingMenu.collapseMenu();
        }
    }

    protected boolean isSlideStackEnabled() {
        return SlideStackActivity.hasTwoPanes(getResources());
    }

    /**
     * Returns both the header and its view-tracking state, so the caller learns which mail was
     * last shown.
     */
    private void setResultHeader(int result, MailViewFragment.HeaderInfo<?> headerInfo) {
        Intent data = new Intent();
        data.putExtra("current_header", (Parcelable) headerInfo);
        data.putExtra("current_header_state", getHeaderState());
        setResult(result, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Bar sizes can change with configuration, so the animator recomputes its starting state.
        getVisibilityAnimator().scheduleInitialUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The adapter is null when onCreate finished early.
            adapter.clearHeaders();
        }
        log.d("onDestroy");
    }

    @Override
    public void showContactSuggestion(ContactInfoFragment.ContactInfo info) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("contactInfo", info);
        startActivity(intent);
    }

    /**
     * Adds a headless fragment under a fixed tag. commitAllowingStateLoss lets the add go through
     * even after state was saved. executePendingTransactions makes the fragment findable by tag
     * straight away, so the next lookup does not create a second one.
     */
    private HeadersAccessorFragment addHeadersAccessor(MailViewFragment.HeaderInfo<?> headerInfo) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        HeadersAccessorFragment fragment = createHeadersAccessor(headerInfo);
        transaction.add(fragment, "headers_accessor_fragment");
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    /**
     * headerInfo is used only when no accessor fragment exists yet. Otherwise the existing
     * fragment's listener is returned whatever header is passed.
     */
    protected MailboxListener getHeadersAccessor(MailViewFragment.HeaderInfo<?> headerInfo) {
        HeadersAccessorFragment fragment = (HeadersAccessorFragment) getSupportFragmentManager().findFragmentByTag("headers_accessor_fragment");
        return (fragment == null ? addHeadersAccessor(headerInfo) : fragment).getMailboxListener();
    }

    @Override
    public void onBackPressed() {
        // A back press cancels the result by default, so the caller gets no header back.
        setResult(RESULT_CANCELED, null);

        InterstitialsFragment interstitial = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        // When an interstitial is attached and showIfReady reports it was shown, the screen is not
        // closed here. In every other case it closes at once.
        if (interstitial != null && interstitial.isAdded()) {
            if (!interstitial.showIfReady()) {
                finishBackPressed();
            }
        } else {
            finishBackPressed();
        }
    }

    private void finishBackPressed() {
        // Calls the inherited back handling directly, skipping this class's interstitial check,
        // then reopens the list for push launches.
        super.onBackPressed();
        openSlideStackIfPush();
    }

    @Override
    public void onFinished() {
        // Same closing path as back, but through finish, so no result is set here.
        finish();
        openSlideStackIfPush();
    }

    protected void openSlideStackIfPush() {
        // Only push launches reopen the slide stack, with the current header passed along.
        if (isLaunchFromPush()) {
            openSlideStack(getCurrentHeaderInfo());
        }
    }

    public void openSlideStack(MailViewFragment.HeaderInfo<?> headerInfo) {
        Intent intent = new Intent(this, SlideStackActivity.class);
        // CLEAR_TOP reuses an existing slide stack and removes activities above it. The selected
        // mail is passed only in two-pane layouts and only when a header is given.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (SlideStackActivity.hasTwoPanes(getResources()) && headerInfo != null) {
            intent.putExtra("selected_mail", (Parcelable) headerInfo);
        }
        startActivity(intent);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // The folder selection is reset to 0 before leaving. Only push launches open the slide
        // stack first.
        getCommonDataManager().setFolderId(0L);
        if (isLaunchFromPush()) {
            Intent intent = new Intent(this, SlideStackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public MailViewFragment getMailViewFragment() {
        // Positions at or past getHeadersCount are the end page with no mail, so null is returned
        // there; callers must handle null.
        if (adapter != null && viewPager.getCurrentItem() < adapter.getHeadersCount()) {
            // Fragments are matched by header compareTo rather than by position, because the
            // fragment manager list has no pager order.
            MailViewFragment.HeaderInfo<?> headerInfo = adapter.getHeaderInfo(viewPager.getCurrentItem());
            for (MailViewFragment currFragment : getMailViewFragments()) {
                if (currFragment.getHeaderInfo() != null && headerInfo.compareTo(currFragment.getHeaderInfo()) == 0) {
                    return currFragment;
                }
            }
        }
        return null;
    }

    /**
     * Walks a fragment list and yields only the {@link MailViewFragment} instances.
     */
    public static class MailViewFragmentIterator implements Iterator<MailViewFragment> {

        private final Iterator<Fragment> fragmentIterator;

        private MailViewFragment currentFragment;

        public MailViewFragmentIterator(List<Fragment> fragments) {
            fragmentIterator = fragments.iterator();
            advance();
        }

        private void advance() {
            currentFragment = null;
            while (fragmentIterator.hasNext() && currentFragment == null) {
                Fragment fragment = fragmentIterator.next();
                if (fragment instanceof MailViewFragment) {
                    currentFragment = ((MailViewFragment) fragment);
                }
            }
        }

        @Override
        public boolean hasNext() {
            return currentFragment != null;
        }

        @Override
        public MailViewFragment next() {
            MailViewFragment returnable = currentFragment;
            advance();
            return returnable;
        }
    }

    /**
     * Each iterator call starts a fresh walk over the list captured when this wrapper was made.
     */
    private static class MailViewFragments implements Iterable<MailViewFragment> {
        private final List<Fragment> fragments;

        private MailViewFragments(List<Fragment> fragments) {
            this.fragments = fragments;
        }

        @Override
        @NonNull
        public Iterator<MailViewFragment> iterator() {
            return new MailViewFragmentIterator(fragments);
        }
    }

    public MailViewFragments getMailViewFragments() {
        // Takes the fragment manager's list at call time. Fragments added later appear only
        // through a new call.
        return new MailViewFragments(getSupportFragmentManager().getFragments());
    }

    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        // Canceled dialogs are ignored.
        if (resultCode == RESULT_OK) {
            handleEntityAction(requestCode, resultCode, data);
        }
    }

    protected boolean hasPreviousHeader() {
        // Based on the header position, so it is false when the current header is not in the list,
        // which gives position -1.
        return adapter != null && adapter.getCurrentHeaderPosition() > 0;
    }

    protected boolean hasNextPage() {
        // Counts pager pages, not headers. With an end page after the last mail, it stays true on
        // that last mail.
        return adapter != null && viewPager.getCurrentItem() < adapter.getCount() - 1;
    }

    /**
     * Results for another mail are dropped. Otherwise the screen moves to the next mail and hands
     * the result to that mail's page. At the last mail it closes with RESULT_CANCELED, passing the
     * result data back.
     */
    protected void handleEntityAction(RequestCode requestCode, int resultCode, Intent data) {
        EntityAction action = EntityAction.from(requestCode);
        if (action != null && !isResultForOtherMail(data)) {
            if (action == EntityAction.ARCHIVE) {
                SnackbarFactory.from(getContext()).builder().message(R.string.message_archived).show();
            }
            if (hasNextMailHeader()) {
                showNextMail();
                MailViewFragment fragment = getMailViewFragment();
                if (fragment != null) {
                    fragment.onRequestResult(requestCode, resultCode, data);
                }
            } else {
                setResult(RESULT_CANCELED, data);
                finish();
                openSlideStackIfPush();
            }
        }
    }

    private boolean isResultForOtherMail(Intent data) {
        return !isResultForCurrentMail(data);
    }

    /**
     * A result without a message id, or with no mail page shown, counts as current. For example, a
     * result for id "7" while "7" is shown matches; "8" does not.
     */
    private boolean isResultForCurrentMail(Intent data) {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            String mailMessageId = data.getStringExtra("extra_msg_id_from_complete");
            return fragment.getHeaderInfo().getMailMessageId().equals(mailMessageId) || mailMessageId == null;
        }
        return true;
    }

    private boolean hasNextMailHeader() {
        if (getAdapter() != null) {
            int currentPosition = getAdapter().getCurrentHeaderPosition();
            // Position -1, meaning the header is not in the list, gives false. With 5 headers,
            // position 3 gives true and position 4 gives false.
            return currentPosition >= 0 && currentPosition < getAdapter().getHeadersCount() - 1;
        }
        return false;
    }

    protected void showNextMail() {
        // Order matters: the header changes first, then notifyDataSetChanged lets the adapter
        // observer move the pager, and only then is the newly current page refreshed.
        checkAdapter();
        int nextPosition = getAdapter().getCurrentHeaderPosition() + 1;
        setCurrentHeader(getAdapter().getHeaderInfo(nextPosition));
        adapter.notifyDataSetChanged();
        updateCurrentHeader();
        updateCurrentContent();
        getFloatingMenu().updateActions();
    }

    private boolean isSwipeTutorialNeeded() {
        // Hints are shown until the user has swiped twice or the hints have been shown 10 times.
        // For example, swipe_count 1 with read_tutorial_count 9 still shows them; a count of 10
        // stops them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int value = prefs.getInt("swipe_count", 0);
        return value < 2 && prefs.getInt("read_tutorial_count", 0) < 10;
    }

    /**
     * Each arrow appears only where a move is possible. The show counter rises once per call that
     * shows any arrow.
     */
    private void showTutorials() {
        if (isSwipeTutorialNeeded()) {
            if (hasPreviousHeader()) {
                animateTutorialView(findViewById(R.id.tutorial_left));
            }
            if (hasNextPage()) {
                animateTutorialView(findViewById(R.id.tutorial_right));
            }
            if (hasPreviousHeader() || hasNextPage()) {
                incrementTutorialCount();
            }
        }
    }

    @Override
    public void onPageChanged(int page) {
        // Tells the page now current that its ads were shown; the end page has no mail page.
        if (getMailViewFragment() != null) {
            getMailViewFragment().onAdsShown();
        }
    }

    /**
     * Swipes count toward learning the gesture. Button moves show the hints again. INTERNAL moves
     * do neither.
     */
    private void countTutorialAction() {
        if (pageChangeMethod == PageChangeMethod.SWIPE) {
            incrementSwipeCount();
        } else if (pageChangeMethod == PageChangeMethod.BUTTON) {
            showTutorials();
        }
    }

    private void animateTutorialView(View view) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.read_tutorial_anim);
        anim.setAnimationListener(new TutorialAnimationListener(view));
        view.startAnimation(anim);
    }

    private void incrementTutorialCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int value = prefs.getInt("read_tutorial_count", 0);
        prefs.edit().putInt("read_tutorial_count", value + 1).apply();
    }

    private void incrementSwipeCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int value = prefs.getInt("swipe_count", 0);
        prefs.edit().putInt("swipe_count", value + 1).apply();
    }

    /**
     * The hint counter is reset only for users who have never swiped; a single swipe keeps the old
     * count.
     */
    public static void resetTutorialCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int swipeCount = prefs.getInt("swipe_count", 0);
        if (swipeCount == 0) {
            prefs.edit().putInt("read_tutorial_count", 0).apply();
        }
    }

    @Override
    public void onMailContentLoaded(String mailMessageId) {
        // Events for mails other than the current one are ignored.
        if (mailMessageId != null && mailMessageId.equals(getCurrentMailId())) {
            MailViewFragment fragment = getMailViewFragment();
            if (fragment != null && fragment.getMailContent() != null) {
                // View state is keyed by message id, so a new state starts whenever the mail
                // changes. The view-tracked flag then lets analytics fire once per mail, and never
                // while the screen is finishing.
                if (getHeaderState() == null || !getHeaderState().getMailMessageId().equals(mailMessageId)) {
                    setHeaderState(new HeaderInfoState(mailMessageId));
                }
                if (!getHeaderState().isViewTracked() && !isFinishing()) {
                    sendMessageViewAnalytics();
                    getHeaderState().setViewTracked(true);
                }
                fragment.refreshHeader();
                showTutorials();
            }
            // The menu is refreshed even when the page has no content yet.
            invalidateOptionsMenu();
            updateMenuState();
        }
    }

    /**
     * Actions are enabled only once the content has loaded or rendered. Mail in the outbox gets
     * its actions disabled.
     */
    private void updateMenuState() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            boolean isLoaded = fragment.getState() == MailViewFragment.State.LOADED_CONTENT_OK
                || fragment.getState() == MailViewFragment.State.RENDERED;
            updateFloatingMenu(isLoaded);
            if (floatingMenu != null) {
                MailViewFragment.HeaderInfo<?> headerInfo = getCurrentHeaderInfo();
                boolean isOutgoing = headerInfo != null && MailBoxFolder.isOutbox(headerInfo.getFolderId());
                floatingMenu.setActionsEnabled(!isOutgoing);
            }
        }
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // All permission requests from this screen use the external storage request code.
        requestPermissionList(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public void onMailHeaderLoaded(String mailMessageId) {
        // The first header load of this instance tries to show the hints, whichever mail it
        // belongs to.
        if (!tutorialShown) {
            showTutorials();
            tutorialShown = true;
        }
        if (mailMessageId != null && mailMessageId.equals(getCurrentMailId())) {
            updateMenuState();
        }
    }

    @Override
    public void onMailStateChanged(String mailMessageId) {
        if (mailMessageId != null && mailMessageId.equals(getCurrentMailId())) {
            updateMenuState();
        }
    }

    /**
     * Null-guarded because the floating menu fragment may be absent from the layout.
     */
    private void updateFloatingMenu(boolean isContentLoaded) {
        if (floatingMenu != null) {
            floatingMenu.setActionsEnabled(isContentLoaded);
            floatingMenu.updateActions();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // Only logs scroll progress; scrolling changes no state.
        log.d("onPageScrolled, v = " + v + ", i2 = " + i2);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onReplyClick() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.reply();
        }
    }

    @Override
    public void onReplyAllClick() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.replyAll();
        }
    }

    @Override
    public void onForwardClick() {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null) {
            fragment.forward();
        }
    }

    @Override
    public View getAnchorView() {
        return viewPager;
    }

    @Override
    @Analytics
    public void onPageSelected(int index) {
        checkAdapter();
        updateCurrentHeader();
        updateCurrentContent();
        // Indexes at or past getHeadersCount are the extra end page, which has no header; atEnd
        // records this so onAdapterChanged can move forward once more headers load.
        if (index < adapter.getHeadersCount()) {
            MailViewFragment.HeaderInfo headerInfo = adapter.getHeaderInfo(index);
            if (!headerInfo.getMailMessageId().equals(adapter.getCurrentMailMessageId())) {
                setCurrentHeader(headerInfo);
                setResultHeader(RESULT_OK, headerInfo);
            }
            atEnd = false;
        } else {
            atEnd = true;
        }
        countTutorialAction();
        getVisibilityAnimator().setVisibleState(true, true);
        pageChangeMethod = PageChangeMethod.SWIPE;
        updateMenuState();
        if (getMailViewFragment() != null) {
            getMailViewFragment().onShownInPager();
            if (getMailViewFragment().getState() == MailViewFragment.State.RENDERED) {
                setHeaderState(new HeaderInfoState(getCurrentMailId()));
                getHeaderState().setViewTracked(true);
                sendMessageViewAnalytics();
            }
        }

        // LinkedHashMap keeps the keys in the order they were put.
        Map<String, String> webAnalyticsEventValue = new LinkedHashMap<>();
        Map<String, String> appsFlyerEventValue = new LinkedHashMap<>();

        final String messagePager = "PageChange";
        appsFlyerEventValue.put("Action", String.valueOf(messagePager));
        webAnalyticsEventValue.put("Action", String.valueOf(messagePager));

        String pageChangeMethod = String.valueOf(getPageChangeMethod());
        appsFlyerEventValue.put("PageChangeMethod", pageChangeMethod);
        webAnalyticsEventValue.put("PageChangeMethod", pageChangeMethod);

        appsFlyerEventValue.put("message_id", String.valueOf(getCurrentMailIdOrEmpty()));
        appsFlyerEventValue.put("account", String.valueOf(getCurrentAccount()));

        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsListener analytics = AnalyticsTracker.from(this);
            analytics.trackEvent("Message_Action", webAnalyticsEventValue);
            analytics.trackExtendedEvent("Message_Action", appsFlyerEventValue);
        }
    }

    protected void checkAdapter() {
        // Guards every path that needs the pager adapter. Before ReadAccessEvent installs it, they
        // fail with IllegalStateException.
        if (adapter == null) {
            throw new IllegalStateException("adapter not initialized");
        }
    }

    @Keep
    private PageChangeMethod getPageChangeMethod() {
        return pageChangeMethod;
    }

    public FloatingMenuFragment getFloatingMenu() {
        return floatingMenu;
    }

    protected void updateCurrentHeader() {
        // Refreshing a header needs loaded content, so pages still loading are skipped.
        if (getMailViewFragment() != null && getMailViewFragment().getMailContent() != null) {
            getMailViewFragment().refreshHeader();
        }
    }

    protected void updateCurrentContent() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().updateContent();
        }
    }

    @Override
    public int getHeaderTopMargin(boolean inAB) {
        return getResources().getDimensionPixelSize(R.dimen.mailview_header_top_margin);
    }

    public EndlessViewPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Null until an adapter is installed. Otherwise the state lives in the extra of the headers
     * adapter's inner composite adapter; the casts throw ClassCastException if those types differ.
     */
    public AdapterListeners getPagerState() {
        if (adapter == null) {
            return null;
        }
        return (AdapterListeners) ((AbstractCompositeAdapter) adapter.getHeadersAdapter().getInnerAdapter()).getExtra();
    }

    /**
     * Position -1 means the current header is not among the headers, so the pager jumps to its
     * last page without animation. When the pager is out of step and the user sits on the end
     * page, newly loaded headers move it one mail forward. For example, with headers count 8 and
     * position 4 while atEnd, it selects 5, makes that header current and returns it as the
     * result. The final setCurrentItem aligns the pager with the adapter's current header
     * position.
     */
    protected void onAdapterChanged() {
        checkAdapter();
        int position = adapter.getCurrentHeaderPosition();
        if (position == -1) {
            pageChangeMethod = PageChangeMethod.INTERNAL;
            viewPager.setCurrentItem(adapter.getCount() - 1, false);
        } else if (viewPager.getCurrentItem() != position) {
            if (atEnd) {
                if (position + 1 < adapter.getHeadersCount()) {
                    log.d("currentHeaderIndex  = " + position);
                    position++;
                    viewPager.setCurrentItem(position, false);
                    MailViewFragment.HeaderInfo headerInfo = adapter.getHeaderInfo(position);
                    setCurrentHeader(headerInfo);
                    updateMenuState();
                    setResultHeader(RESULT_OK, headerInfo);
                }
            }
            pageChangeMethod = PageChangeMethod.INTERNAL;
            viewPager.setCurrentItem(adapter.getCurrentHeaderPosition(), false);
        }
    }

    /**
     * Only the page whose id equals the current mail id is visible. When no current id exists,
     * every page is hidden.
     */
    private void updateFragmentsVisibility() {
        String currentMailId = getCurrentMailId();
        for (MailViewFragment currFragment : getMailViewFragments()) {
            if (currentMailId != null && currentMailId.equals(currFragment.getMailMessageId())) {
                currFragment.onPageVisible();
            } else {
                currFragment.onPageHidden();
            }
        }
    }

    private void pauseFragments() {
        // Every page is hidden before visibility is recomputed.
        for (MailViewFragment currFragment : getMailViewFragments()) {
            currFragment.onPageHidden();
        }
        updateFragmentsVisibility();
    }

    @Override
    public void onFloatingMenuInvalidated() {
        floatingMenu.updateActions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A missing header fails fast with IllegalArgumentException instead of saving a state that
        // onCreate could not restore from.
        if (getCurrentHeaderInfo() == null) {
            throw new IllegalArgumentException("OnSaveInstanceState mAdapter.getCurrentHeader is null");
        }
        outState.putParcelable("current_header", getCurrentHeaderInfo());
        // Pager state exists only once an adapter is installed.
        AdapterListeners pagerState = getPagerState();
        if (pagerState != null) {
            pagerState.dispatchSave(outState);
        }
    }

    @Override
    public void onFloatingMenuClosed() {
    }

    @Override
    public boolean isCurrentMail(String mailMessageId) {
        // mailMessageId must not be null; equals on null throws NullPointerException.
        return mailMessageId.equals(getCurrentMailId());
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getCurrentHeaderInfo() {
        return header;
    }

    protected void setCurrentHeader(MailViewFragment.HeaderInfo<?> header) {
        this.header = header;
        // Early in onCreate there is no adapter yet. The header reaches the adapter later through
        // createAdapter.
        if (adapter != null) {
            adapter.setHeaderInfo(this.header);
        }
    }

    private View getToolbarLayout() {
        return findViewById(R.id.toolbar_layout);
    }

    @Override
    public VisibilityAnimator.VisibilityController getVisibilityController() {
        // Created once and reused. It drives whichever animator actionController holds at the
        // time.
        if (actionModeListener == null) {
            actionModeListener = new ActionModeCallbacks();
        }
        return actionModeListener;
    }

    @Override
    public boolean showSnackbar(SnackbarMessage snackbarMessage) {
        boolean result = false;
        if (snackbarUpdater != null) {
            result = true;
            snackbarUpdater.show(snackbarMessage);
        }
        return result;
    }

    protected abstract HeadersAccessorFragment createHeadersAccessor(MailViewFragment.HeaderInfo<?> headerInfo);


    public class ActionModeCallbacks extends VisibilityAnimator.AbstractVisibilityHost {

        @Override
        public void setState(boolean isVisible) {
            // Reads the field directly, so it follows the animator swapped in on action-mode
            // changes.
            actionController.setVisibleState(isVisible, isVisible);
        }
    }

    private enum PageChangeMethod {
        /**
         * INTERNAL marks pager moves made by code in onAdapterChanged rather than by the user.
         */
        SWIPE, BUTTON, INTERNAL
    }

    /**
     * Keeps the hint view visible only while the animation runs, and removes it from layout when
     * it ends.
     */
    private static class TutorialAnimationListener implements Animation.AnimationListener {
        private View view;

        private TutorialAnimationListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * The state and header are transient, so they are not carried through serialization. The event
     * is built with Recoverable.False.
     */
    private static class ReadAccessEvent extends FragmentAccessEvent<AccessorFragment> {
        private static final long serialVersionUID = -4703733790540668149L;

        private final transient Bundle state;
        private final transient MailViewFragment.HeaderInfo<?> header;

        protected ReadAccessEvent(AccessorFragment fragment, Bundle state, MailViewFragment.HeaderInfo<?> header) {
            super(fragment, new Recoverable.False());
            this.state = state;
            this.header = header;
        }

        @Override
        public void access(AccessCallBackHolder callBacks) throws AccessibilityException {
            // The action checks run first, then the activity access check. If either throws
            // AccessibilityException, no adapter is installed and the event does not complete.
            new ActionBuilderImpl<>(getFragmentOrThrow().getContext(), getDataManagerOrThrow())
                    .withAccessCallBack(callBacks)
                    .performChecks();
            ReadActivity activity = (ReadActivity) getFragmentOrThrow().getActivity();
            new ActivityAccess(activity).checkAccess();
            activity.setAdapter(activity.createAdapter(header), state);
            onEventComplete();
        }
    }

    /**
     * Detects page changes by message id rather than by pager index. Notification happens only
     * when the pager settles on a different mail.
     */
    private static class HeaderPageListener extends PageChangeListener {

        private String lastMessageId;
        private final EndlessViewPagerAdapter adapter;

        public HeaderPageListener(PageChangeCallbacks callbacks, EndlessViewPagerAdapter adapter) {
            super(callbacks);
            this.adapter = adapter;
        }

        @Override
        protected boolean shouldNotifyPageChange(int state) {
            boolean result = false;
            // State 0 is the idle scroll state. It notifies only when the settled mail id differs
            // from the last notified one; TextUtils.equals treats two nulls as equal. For example,
            // a drag from mail "a" back to "a" gives no notification.
            if (state == 0) {
                String current = adapter.getCurrentMailMessageId();
                if (!TextUtils.equals(current, lastMessageId)) {
                    lastMessageId = current;
                    result = true;
                }
            } else if (lastMessageId == null) {
                // During a drag, the id at the start is recorded if none is known yet, so the
                // first settle compares against it.
                lastMessageId = adapter.getCurrentMailMessageId();
            }
            return result;
        }

        @Override
        protected int getCurrentPosition() {
            // The position is found by message id, which gives the mail's header index rather than
            // the pager item.
            String current = adapter.getCurrentMailMessageId();
            return adapter.indexOfMailMessage(current);
        }
    }
}
