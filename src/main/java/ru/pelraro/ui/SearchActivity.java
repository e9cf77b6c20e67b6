/*
 * Search screen hosting one SearchMailsFragment, which receives a copy of the launching intent's
 * extras as its arguments. The fragment field is set when the fragment is created on first launch,
 * and through onAttachFragment when the fragment manager restores it after recreation. Undo
 * intents, request results, date ranges and snackbars are forwarded to the fragment. Back presses
 * go to it first. Loading a message opens the mail view, and the activity finishes once the mail
 * view is shown or a folder login is cancelled. Toolbar visibility uses an animator and a
 * controller, each created lazily on first use.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.Date;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.animation.HeaderVisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.uikit.dialog.CalendarRangeDialog;

public class SearchActivity extends BaseMailActivity implements SnackbarHost, CommandConfig, MailViewCallbacks, ContentHost, ViewCallbacks, CalendarRangeDialog.OnRangeSelectedListener {

    /**
     * Null until the fragment is created or attached; the forwarding methods check for null.
     */
    private SearchMailsFragment searchFragment;
    private VisibilityAnimator toolbarController;
    VisibilityAnimator.VisibilityController headerListener;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying the undo extra are forwarded; others are ignored here.
        if (intent.hasExtra("extra_undo") && searchFragment != null) {
            searchFragment.processIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.SearchActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_mails);

        // After recreation the fragment manager restores the fragment, so adding it again would
        // create a duplicate; onAttachFragment sets the field in that case.
        if (savedInstanceState == null) {
            searchFragment = new SearchMailsFragment();
            Bundle bundle = buildSearchArguments();
            searchFragment.setArguments(bundle);
            addFragmentToContainer(R.id.fragment_container, searchFragment);
        }
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // The result data is forwarded as received, including null.
        passIntentToSearchFragment(data);
    }

    private void passIntentToSearchFragment(Intent intent) {
        if (searchFragment != null) {
            searchFragment.processIntent(intent);
        }
    }

    private Bundle buildSearchArguments() {
        Bundle bundle = new Bundle();
        if (getIntent() != null && getIntent().getExtras() != null) {
            // getExtras() can return null when the intent has no extras, so only present extras
            // are copied.
            bundle.putAll(getIntent().getExtras());
        }
        return bundle;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SearchMailsFragment) {
            // Also fires for the fragment added in onCreate, so the field is set on both the fresh
            // and the restored path.
            searchFragment = (SearchMailsFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; only when it returns false does the activity's default
        // back behaviour run.
        if (!searchFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Cancelling a folder login closes the search screen.
        finish();
    }

    @Override
    public void onMailViewRefresh() {
    }

    @Override
    public void onMessageLoaded(MailViewFragment.GetMessageEvent event) {
        // The second argument is always null for messages opened from search.
        openMailViewFromEvent(event, null);
    }

    @Override
    public void onMailViewShown() {
        // The search screen finishes as soon as the mail view is shown.
        finish();
    }

    @Override
    public boolean hasAttachments() {
        return false;
    }

    @Override
    public int getMessageCount() {
        // Returns the toolbar minimum height dimension converted to pixels.
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    @Override
    public void onMailViewHidden() {
    }

    @Override
    public boolean isMailLoading() {
        // Reads the extra under the key exactly as spelled; false when absent.
        return getIntent().getBooleanExtra("exta_use_arrow_as_nav_icon", false);
    }

    @Override
    public VisibilityAnimator getVisibilityAnimator() {
        // Built once from the container and toolbar layout; the animation setting is read only at
        // creation, so later changes to it do not affect this instance.
        if(toolbarController == null)
            toolbarController = HeaderVisibilityAnimator.create(findViewById(R.id.fragment_container), findViewById(R.id.toolbar_layout), BaseSettingsActivity.isToolbarAnimationEnabled(this));
        return toolbarController;
    }

    @Override
    public VisibilityAnimator.VisibilityController getVisibilityController() {
        // Created on first request and reused afterwards.
        if(headerListener == null)
            headerListener = new ToolbarVisibilityListener();
        return headerListener;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void showTitle(String query) {
    }

    @Override
    public void onRangeSelected(Date dateFrom, Date dateTo) {
        if(searchFragment != null)
            searchFragment.onRangeSelected(dateFrom, dateTo);
    }

    @Override
    public void onEditModeChanged(boolean visible) {
        // Only entering edit mode changes the toolbar; leaving it keeps the current visibility.
        if(visible)
            getVisibilityAnimator().setVisibleState(true, false);
    }

    @Override
    public boolean showSnackbar(SnackbarMessage command) {
        // True means the fragment received the snackbar; false means there was no fragment to show
        // it.
        if(searchFragment != null) {
            searchFragment.showSnackbar(command);
            return true;
        }
        return false;
    }

    /**
     * Non-static so it can reach the activity's toolbar animator field.
     */
    public class ToolbarVisibilityListener extends VisibilityAnimator.AbstractVisibilityHost {

        @Override
        public void setState(boolean visible) {
            // Reads the field directly, so getVisibilityAnimator() must have run before the first
            // state change, or this throws on null.
            toolbarController.setVisibleState(visible, visible);
        }

    }

    @Override
    protected void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.SearchActivity");
        super.onResume();
    }

    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.SearchActivity");
        super.onStart();
    }

}
