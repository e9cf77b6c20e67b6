/*
 * Hosts a mail list beside an optional side panel for reading mail, and decides for each request
 * to open a mail whether it goes into that panel or down the one-panel path. The selected mail
 * header survives new intents, saved state and activity results, and is handed to the list
 * fragment so its highlight follows what is shown. Requests made from a header or from a
 * loaded-message event both run through MailViewAction.apply, which replaces the mail view
 * fragment only when the message id changes. Subclasses supply the containers, list fragment,
 * reply menu and layout position. The reply menu is recomputed after every mail, edit-mode or
 * quick-action change.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment.GetMessageEvent;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.MailViewFragment.State;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TwoPanelActivity")
public abstract class TwoPanelActivity extends ReadAnalyticsActivity implements AdapterListeners.QuickActionsListener, ActivityScreenCallbacks, CommandConfig, EmailSuggestView,
        MailViewCallbacks, ViewCallbacks {

    private final static Log LOG = Log.getLog(TwoPanelActivity.class);

    /**
     * Shared steps for opening a mail from either a header or a loaded-message event; subclasses
     * only say where the header comes from and how the one-panel path opens it.
     */
    private abstract class MailViewAction<T> {
        private final T value;

        protected MailViewAction(T value) {
            this.value = value;
        }

        /**
         * Returns true only when the mail was placed in the side panel. Example: with a side
         * container, folder id 1 and tablet-landscape support, the fragment is replaced if the
         * message id differs and true is returned. With no container, applyState runs and the
         * result is false even when that open succeeds. In every case the reply menu is collapsed.
         */
        public boolean apply() {
            boolean handled = false;
            // The selection is recorded before branching so the list can highlight it; the
            // one-panel branch may clear it again.
            selectedHeaderInfo = getHeaderInfo();
            // Headers in folder 500001, or without tablet-landscape support, never go into the
            // side panel, even when the container exists.
            if (secondaryContainer != null && getHeaderInfo().getFolderId() != 500001L
                    && getHeaderInfo().supportMailViewTabletLandscape()) {
                handled = true;
                // When the same message id is already shown, the existing fragment and its scroll
                // position are kept.
                if (isDifferentMail(getHeaderInfo())) {
                    showMailFragment();
                }
                if (layoutPosition != null) {
                    layoutPosition.setMailPresent(true);
                }
            } else if (isTwoPanelEnabled()) {
                // The selection is dropped when the one-panel open fails or there is no side
                // container, so a later restoreSelectedMail does not reopen it.
                if (!applyState(getHeaderState()) || !hasSecondaryContainer()) {
                    selectedHeaderInfo = null;
                }
                cancelFolderAccess();
            }
            hideReplyMenu();
            return handled;
        }

        /**
         * The outgoing fragment's scroll position is handled first. commitAllowingStateLoss lets
         * the replace run even after state was saved, and the new fragment's load state is then
         * reset.
         */
        private void showMailFragment() {
            pauseFragment();
            mailViewFragment = MailViewFragment.newInstance(getHeaderInfo(), true);
            getSupportFragmentManager().beginTransaction()
                                       .replace(secondaryContainer.getId(), mailViewFragment, "MAILVIEWFRAGMENT")
                                       .commitAllowingStateLoss();
            resetMailViewLoadState();
        }

        T getValue() {
            return value;
        }

        abstract HeaderInfo<?> getHeaderInfo();

        abstract boolean applyState(HeaderInfoState headerInfoFrom);
    }

    /**
     * Opens the mail described by a header.
     */
    class HeaderInfoAction extends MailViewAction<HeaderInfo<?>> {

        protected HeaderInfoAction(HeaderInfo<?> value) {
            super(value);
        }

        @Override
        HeaderInfo<?> getHeaderInfo() {
            return getValue();
        }

        @Override
        boolean applyState(HeaderInfoState headerInfoState) {
            return openMailView(getValue(), headerInfoState);
        }
    }

    /**
     * Opens the mail carried by a loaded-message event, passing the whole event to the one-panel
     * path.
     */
    class GetMessageAction extends MailViewAction<GetMessageEvent> {

        protected GetMessageAction(GetMessageEvent value) {
            super(value);
        }

        @Override
        HeaderInfo<?> getHeaderInfo() {
            return getValue().getHeaderInfo();
        }

        @Override
        boolean applyState(HeaderInfoState headerInfoState) {
            return openMailViewFromEvent(getValue(), headerInfoState);
        }
    }

    /**
     * Mail the user last chose. It is kept across recreation under "selected_mail", and it is
     * cleared when the mail view is refreshed or a read request is cancelled.
     */
    @Nullable
    private HeaderInfo<?> selectedHeaderInfo;
    /**
     * True only inside onNewIntent, letting canShowMail open a mail while the lifecycle
     * is not active.
     */
    private boolean handlingIntent;

    /**
     * Side panel for the mail view, set in onPostCreate; null on one-panel layouts, which is
     * exactly what hasSecondaryContainer tests.
     */
    @Nullable
    private ViewGroup secondaryContainer;
    /**
     * Mail view currently in the side panel, looked up again by its tag after recreation; null
     * when none is shown.
     */
    @Nullable
    private MailViewFragment mailViewFragment;
    @Nullable
    private RelativeLayoutPosition layoutPosition;

    /**
     * Set in onDestroy so onMailViewRefresh skips fragment work on a destroyed activity.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the selection from the launching intent, and a recreation reads it
        // from the saved bundle instead.
        if (savedInstanceState == null) {
            selectedHeaderInfo = getIntent().getParcelableExtra("selected_mail");
        } else {
            selectedHeaderInfo = savedInstanceState.getParcelable("selected_mail");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetMailViewLoadState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Raised before any work and lowered in finally, so canShowMail allows showing mail only
        // for the length of this call, even if an exception is thrown.
        handlingIntent = true;
        super.onNewIntent(intent);
        try {
            boolean hasSelectedMail = intent.hasExtra("selected_mail");
            if (hasSelectedMail) {
                selectedHeaderInfo = intent.getParcelableExtra("selected_mail");
                // The list highlight is updated only when restoreSelectedMail returns true: the
                // mail went into the side panel, there was nothing to show, or showing was
                // refused.
                if (restoreSelectedMail()) {
                    passSelectedMailToFragment();
                }
            }
            if (intent.hasExtra("extra_undo")) {
                MailsAbstractFragment listFragment = getListFragment();
                if (listFragment != null) {
                    listFragment.handleUndoIntent(intent);
                }
            }
        } finally {
            handlingIntent = false;
        }
    }

    /**
     * The list fragment is ready: it gets the selected mail so its highlight matches the screen.
     */
    public void onMailsFragmentReady() {
        passSelectedMailToFragment();
    }

    public void onFolderNameChanged(String selectedFolderName) {
        setTitle(selectedFolderName);
    }

    private void passSelectedMailToFragment() {
        MailsAbstractFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.setHeaderInfo(selectedHeaderInfo);
        }
    }

    /**
     * Reuses the edit-mode callback so the reply menu is recomputed for the list's current edit
     * state.
     */
    @Override
    public void onMailViewShown() {
        MailsAbstractFragment listFragment = getListFragment();
        if (listFragment != null) {
            onEditModeChanged(listFragment.isEditState());
        }
    }

    @Override
    public boolean isMailLoading() {
        return false;
    }

    /**
     * Runs once the view hierarchy exists. It finds the side container, picks up any mail view the
     * fragment manager restored, and marks the layout to match. On a one-panel layout a restored
     * mail view is removed, e.g. after turning from two panels to one.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        secondaryContainer = findSecondaryContainer();
        final FragmentManager manager = getSupportFragmentManager();
        mailViewFragment = (MailViewFragment) manager.findFragmentByTag("MAILVIEWFRAGMENT");
        resetMailViewLoadState();
        layoutPosition = findLayoutPosition();
        if (layoutPosition != null) {
            layoutPosition.setMailPresent(mailViewFragment != null);
        }
        if (!hasSecondaryContainer()) {
            updateResourcesConfiguration();
        }
        updateReplyMenu();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("selected_mail", selectedHeaderInfo);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // An OK from the reader carries the header and state it last showed, and they are shown
        // here so both screens agree. A cancel drops the selection. Results for other requests
        // re-show the selected mail on one-panel layouts.
        if (requestCode == RequestCode.READ_MAIL) {
            if (resultCode == Activity.RESULT_OK) {
                HeaderInfo<?> headerInfo = data.getParcelableExtra("current_header");
                HeaderInfoState headerState = data.getParcelableExtra("current_header_state");
                setHeaderState(headerState);
                headerInfo = prepareHeaderInfo(headerInfo);
                showMail(headerInfo);
                onHeaderShown(headerInfo);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                selectedHeaderInfo = null;
            }
        } else if (!hasSecondaryContainer() && selectedHeaderInfo != null) {
            showMail(selectedHeaderInfo);
        }
        super.onRequestResult(requestCode, resultCode, data);
        // Every result is checked for an undo extra, whichever request it answers.
        handleUndoIntent(data);
    }

    private void handleUndoIntent(Intent data) {
        MailsAbstractFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.handleUndoIntent(data);
        }
    }

    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        // The edited header is checked only when the subclass handled the dialog and a mail view
        // sits in the side panel. A missing editor factory is raised as a NullPointerException
        // carrying the intent and request details.
        if (handleDialogResult(requestCode, resultCode, data)) {
            final boolean scenarioWithMailViewFragment = hasSecondaryContainer()
                    && getMailViewFragment() != null;
            if (scenarioWithMailViewFragment) {
                HeaderInfo<?> headerInfo = getMailViewFragment().getArguments().getParcelable("extra_mail_header_info");
                EditorFactory factory = (EditorFactory) data.getSerializableExtra("editor_factory");
                if (factory == null) {
                    throw new NullPointerException("factory == null, Intent=" + data + " "
                            + "Intent.getExtra=" + data.getExtras() + " "
                            + "requestCode=" + requestCode + " "
                            + "EntityAction.from(requestCode)=" + EntityAction.from(requestCode) + " ");
                }
                // The panel is refreshed only if the editor changed the header being shown.
                if ((headerInfo != null) && factory.isHeaderEdited(headerInfo)) {
                    applyEditedHeader(headerInfo, factory);
                }
            }
        }
        // Undo handling runs before super here, the opposite order from onRequestResult.
        handleUndoIntent(data);
        super.onDialogResult(requestCode, resultCode, data);
    }

    /**
     * Asks the list to resolve the edited header. If nothing resolves, or the result cannot be
     * shown in the tablet panel, the panel is cleared through onMailViewRefresh; otherwise the
     * header goes through onMessageLoaded as if it were freshly loaded. A null list fragment
     * always takes the clearing path.
     */
    public void applyEditedHeader(final HeaderInfo<?> previewHeaderInfo, EditorFactory editorFactory) {
        MailsAbstractFragment fragment = getListFragment();
        HeaderInfo<?> headerInfo = fragment == null ? null : fragment.resolveHeaderInfo(previewHeaderInfo, editorFactory);
        if (headerInfo != null && !headerInfo.supportMailViewTabletLandscape()) {
            headerInfo = null;
        }
        if (fragment != null) {
            fragment.setHeaderInfo(headerInfo);
        }
        if (headerInfo == null) {
            onMailViewRefresh();
        } else {
            onMessageLoaded(new GetMessageEvent(fragment, headerInfo, false));
        }
    }

    @Override
    public void onMailViewRefresh() {
        if (!destroyed) {
            selectedHeaderInfo = null;
            // Removes the mail view fragment, if any, before visibility is reapplied.
            updateResourcesConfiguration();
            VisibilityAnimator visibilityAnimator = getVisibilityAnimator();
            final boolean isPrimary = visibilityAnimator.isPrimaryVisible();
            // Leaves primary visibility as it is and only reapplies the content-height choice.
            visibilityAnimator.setVisibleState(isPrimary, handleContentHeightNeeded());
            updateReplyMenu();
        }
    }

    /**
     * Returns the header unchanged by default; subclasses can adjust a header coming back from the
     * reader before it is shown.
     */
    protected <T extends Parcelable> HeaderInfo<T> prepareHeaderInfo(HeaderInfo<T> headerInfo) {
        return headerInfo;
    }

    @Override
    public void onMailViewHidden() {
        restoreSelectedMail();
    }

    @Override
    public void onAccessCheckRequested() {
        super.onAccessCheckRequested();
        restoreSelectedMail();
    }

    /**
     * Returns true when there is no selection or canShowMail refuses. It returns false only when
     * showMail ran and did not use the side panel. Example: a selection exists, the lifecycle is
     * active and there is no side container, so the result is false.
     */
    protected boolean restoreSelectedMail() {
        boolean handled = true;
        if (selectedHeaderInfo != null) {
            boolean allowShowMail = canShowMail(selectedHeaderInfo);
            if (allowShowMail) {
                handled = showMail(selectedHeaderInfo);
                onHeaderShown(selectedHeaderInfo);
            }
        }
        return handled;
    }

    /**
     * Allows showing when the lifecycle is active or while onNewIntent runs; the header argument
     * is not consulted here.
     */
    protected boolean canShowMail(HeaderInfo<?> headerInfo) {
        final boolean lifecycleActive = isLifecycleActive(this);
        return lifecycleActive || handlingIntent;
    }

    /**
     * Does nothing without a list fragment. If the mail lands in the side panel, the panel is made
     * visible and the list highlights the mail. Otherwise the highlight is cleared and the panel
     * refreshed.
     */
    @Override
    public void onMessageLoaded(GetMessageEvent event) {
        MailsAbstractFragment list = getListFragment();
        if (list != null) {
            if (applyAction(new GetMessageAction(event))) {
                onMailViewShown();
                getVisibilityAnimator().setVisibleState(true, true);
                list.setHeaderInfo(event.getHeaderInfo());
            } else {
                onMailViewShown();
                list.setHeaderInfo(null);
                onMailViewRefresh();
            }
        }
    }

    public boolean showMail(HeaderInfo<?> header) {
        return applyAction(new HeaderInfoAction(header));
    }

    private boolean applyAction(MailViewAction<?> action) {
        return action.apply();
    }

    private void pauseFragment() {
        if (mailViewFragment != null) {
            mailViewFragment.restoreScrollPosition();
        }
    }

    private void resetMailViewLoadState() {
        if (mailViewFragment != null) {
            mailViewFragment.resetLoadState();
        }
    }

    /**
     * True when there is no mail view, it has no header, or the message ids differ.
     * TextUtils.equals treats two null ids as equal, so two headers without ids count as the same
     * mail.
     */
    private boolean isDifferentMail(HeaderInfo<?> headerInfo) {
        return mailViewFragment == null
                || mailViewFragment.getHeaderInfo() == null
                || !TextUtils.equals(mailViewFragment.getHeaderInfo().getMailMessageId(), headerInfo.getMailMessageId());
    }

    /**
     * Removes the mail view at once when one exists. Its dialogs go first, then
     * executePendingTransactions ensures the fragment is gone before the field is cleared and the
     * layout marked empty.
     */
    protected void updateResourcesConfiguration() {
        if (mailViewFragment != null) {
            mailViewFragment.removeDialogs();
            getSupportFragmentManager().beginTransaction()
                    .remove(mailViewFragment)
                    .commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            pauseFragment();
            mailViewFragment = null;
            if (layoutPosition != null) {
                layoutPosition.setMailPresent(false);
            }
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onHeaderShown(HeaderInfo<?> headerInfo) {
    }

    @Nullable
    protected abstract ViewGroup findSecondaryContainer();

    @Nullable
    protected abstract MailsAbstractFragment getListFragment();

    @Nullable
    protected abstract FloatingMenuFragment createReplyMenuFragment();

    @Nullable
    protected abstract ViewGroup findReplyMenuContainer();

    /**
     * Finds the reply menu by tag, or creates it and attaches it to the subclass's container on
     * first use. Returns null when there is no such container.
     */
    @Nullable
    protected FloatingMenuFragment getReplyMenuFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FloatingMenuFragment result = (FloatingMenuFragment) fragmentManager.findFragmentByTag("reply_menu_fragment_tag");
        if (result == null) {
            final ViewGroup replyMenuContainer = findReplyMenuContainer();
            if (replyMenuContainer != null) {
                result = createReplyMenuFragment();
                fragmentManager.beginTransaction()
                        .replace(replyMenuContainer.getId(), result, "reply_menu_fragment_tag")
                        .commitAllowingStateLoss();
            }
        }
        return result;
    }

    @Nullable
    protected abstract RelativeLayoutPosition findLayoutPosition();

    protected abstract boolean handleDialogResult(RequestCode requestCode, int resultCode, Intent data);

    public boolean hasSecondaryContainer() {
        return secondaryContainer != null;
    }

    /**
     * On by default; returning false makes apply skip the one-panel path altogether.
     */
    protected boolean isTwoPanelEnabled() {
        return true;
    }

    @Override
    @Nullable
    protected HeaderInfo<?> getCurrentHeaderInfo() {
        return mailViewFragment != null ? mailViewFragment.getHeaderInfo() : null;
    }

    /**
     * Applies the flag both to the layout and to the mail view's options menu.
     */
    public void setMenuEnabled(boolean enable) {
        if (layoutPosition != null) {
            layoutPosition.setLayoutEnabled(enable);
        }
        if (mailViewFragment != null) {
            mailViewFragment.setHasOptionsMenu(enable);
        }
    }

    @Override
    @Nullable
    public MailViewFragment getMailViewFragment() {
        return mailViewFragment;
    }

    /**
     * True only when the shown mail's message id equals the given string; false when there is no
     * mail view or header.
     */
    @Override
    public boolean isCurrentMail(String email) {
        MailViewFragment mailViewFragment = getMailViewFragment();
        boolean suggested = false;

        if (mailViewFragment != null) {
            HeaderInfo<?> headerInfo = mailViewFragment.getHeaderInfo();
            if (headerInfo != null && email.equals(headerInfo.getMailMessageId())) {
                suggested = true;
            }
        }

        return suggested;
    }

    @Override
    public void showContactSuggestion(ContactInfoFragment.ContactInfo contactInfo) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("contactInfo", contactInfo);
        startActivity(intent);
    }

    @Override
    public int getHeaderTopMargin(boolean showTrailingMarginIfNoSuggestions) {
        // The returned value is the same whichever flag is passed.
        return getResources().getDimensionPixelSize(R.dimen.mailview_header_top_margin);
    }

    /**
     * Once content is present, the header state is replaced whenever its id differs, so view
     * analytics go out once per mail. Example: state holds "a" and content loads for "b"; a new
     * state for "b" is made, analytics are sent and the flag is set, so a second call for "b"
     * sends nothing. Analytics wait while the activity is finishing.
     */
    @Override
    public void onMailContentLoaded(String email) {
        invalidateOptionsMenu();
        if (mailViewFragment != null) {
            if (mailViewFragment.getMailContent() != null) {
                final HeaderInfoState headerState = getHeaderState();
                if (headerState == null || !headerState.getId().equals(email)) {
                    setHeaderState(new HeaderInfoState(email));
                }
                if (!getHeaderState().isAnalyticsSent() && !isFinishing()) {
                    sendMessageViewAnalytics();
                    getHeaderState().setAnalyticsSent(true);
                }
                mailViewFragment.markAsRead();
            }
        }
        updateReplyMenu();
    }

    @Override
    public void onMailHeaderLoaded(String email) {
        updateReplyMenu();
    }

    @Override
    public void onMailStateChanged(String email) {
        updateReplyMenu();
    }

    @Override
    public void onEditModeChanged(boolean isInEditMode) {
        updateReplyMenu();
    }

    /**
     * The menu is collapsed first so it is not left expanded over the quick actions, then
     * recomputed.
     */
    @Override
    public void onQuickActionsShown(QuickActionsAdapter.QuickActionHolder quickActionHolder) {
        hideReplyMenu();
        updateReplyMenu();
    }

    private void hideReplyMenu() {
        final FloatingMenuFragment menuFragment = getReplyMenuFragment();
        if (menuFragment != null) {
            menuFragment.collapseMenu();
        }
    }

    @Override
    public void onQuickActionsHidden(QuickActionsAdapter.QuickActionHolder quickActionHolder) {
        updateReplyMenu();
    }

    /**
     * Actions are enabled only with a side panel that holds a mail view. The main button is hidden
     * while the list is missing, in edit mode or has a selection; with a mail view it also needs
     * state LOADED_CONTENT_OK or RENDERED. Example: list idle with no selection and a mail view in
     * any other state means the button is hidden.
     */
    private void updateReplyMenu() {
        final FloatingMenuFragment menuFragment = getReplyMenuFragment();
        if (menuFragment != null) {
            final MailViewFragment mailViewFragment = getMailViewFragment();
            final MailsAbstractFragment listFragment = getListFragment();
            menuFragment.setActionsEnabled(hasSecondaryContainer() && mailViewFragment != null);
            final boolean hasMarkers = (listFragment == null || listFragment.isEditState() || listFragment.hasSelection());
            final boolean hasMailContent = mailViewFragment != null &&
                    (mailViewFragment.getState() == State.LOADED_CONTENT_OK || mailViewFragment.getState() == State.RENDERED);
            if (mailViewFragment == null) {
                menuFragment.setMainButtonVisible(!hasMarkers);
            } else {
                menuFragment.setMainButtonVisible(!hasMarkers && hasMailContent);
            }
            menuFragment.updateActions();
        }
    }

    protected abstract boolean handleContentHeightNeeded();

    /**
     * Lays the panels out again for the screen as it now is: the mail panel is marked present or
     * not, the toolbar keeps its state for the content shown, and the reply menu follows.
     */
    protected void refreshPanels() {
        if (layoutPosition != null) {
            layoutPosition.setMailPresent(mailViewFragment != null);
        }
        VisibilityAnimator visibilityAnimator = getVisibilityAnimator();
        visibilityAnimator.setVisibleState(visibilityAnimator.isPrimaryVisible(), handleContentHeightNeeded());
        updateReplyMenu();
    }

    /**
     * After folder login the list adapter is told its data changed so it redraws.
     */
    @Override
    public void onFolderLoginCompleted() {
        super.onFolderLoginCompleted();
        MailsAbstractFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.notifyAdapterChanged();
        }
    }
}
