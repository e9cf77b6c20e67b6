/*
 * Bridges a folder-list view and a FoldersPresenter: settings, feedback, logout, banner and
 * appwall clicks, account adding and profile choice go straight to the presenter, while folder
 * clicks go to the view. Folder loading runs as an access event submitted through the presenter.
 * That event loads the entries through the presenter, hands them to the view and then deregisters
 * itself from the presenter. The constructor submits a cross-promo event at once, and a context
 * change asks the view to reload before a fresh folder load is started.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FoldersPresenter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

public class AttachAdapterImpl implements AttachAdapter {
    private final View view;
    private final FoldersPresenter filePicker;

    private final AccessibilityErrorDelegate errorDelegate;
    private final Context context;

    @Override
    public Presenter.ViewHost getViewHost() {
        return getView();
    }

    @Override
    public AccessibleFragment getFilePickerHost() {
        return getFilePicker();
    }

    public AttachAdapterImpl(Context context, AccessibilityErrorDelegate errorDelegate, View view, FoldersPresenter filePicker) {
        this.errorDelegate = errorDelegate;
        this.view = view;
        this.filePicker = filePicker;
        this.filePicker.executeAccessEvent(new CrossPromoPresenterEvent(this));
        this.context = context;
    }

    @Override
    public void openSettings() {
        filePicker.openSettings();
    }

    @Override
    public void openFeedback() {
        filePicker.openWriteScreen();
    }

    @Override
    public void onBannerClick(NativeAppwallBanner banner, int position) {
        filePicker.onBannerClick(banner, position);
    }

    @Override
    public void logout() {
        filePicker.showExitDialog();
    }

    @Override
    public void onAppwallSectionClick() {
        filePicker.openAllAppsPromo();
    }

    /**
     * The view is told first; the analytics event is sent only for folders that
     * MailBoxFolder.isMetaFolder accepts.
     */
    @Override
    public void onFolderIdSelected(long folderId) {
        view.onFolderIdClick(folderId);
        if (MailBoxFolder.isMetaFolder(folderId)) {
            trackMetaThreadClick(context);
        }
    }

    /**
     * Sends the event with an empty parameter map; a context that implements AnalyticsExempt sends
     * nothing.
     */
    @Analytics
    private void trackMetaThreadClick(Context context) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).track("MetaThread_Folder_Click_Action", params);
        }
    }

    /**
     * The new mailbox context is not read: the view reloads and a new folder load event is
     * submitted.
     */
    @Override
    public void onContextChanged(MailboxContext context) {
        view.requestReload();
        reloadFolders();
    }

    @Override
    public void reloadFolders() {
        filePicker.executeAccessEvent(new FileListLoadEvent(this));
    }

    /**
     * Answers with the presenter's exitToClearTask result; the folder load event treats true as
     * cancellation.
     */
    @Override
    public boolean hasFiles() {
        return filePicker.exitToClearTask();
    }

    @Override
    public void addAccount() {
        filePicker.openAccountSettings();
    }

    public View getView() {
        return view;
    }

    public FoldersPresenter getFilePicker() {
        return filePicker;
    }

    /**
     * Access event that reaches the view and presenter only through the adapter it was built with,
     * via getFragment or getFragmentOrThrow.
     */
    private static class FileListLoadEvent extends BasePresenterEvent<View, FoldersPresenter, AttachAdapter> {
        private static final long serialVersionUID = 6782936204837316901L;

        protected FileListLoadEvent(AttachAdapter adapter) {
            super(adapter);
        }

        @Override
        public void onEventComplete() {
            AttachAdapter host = getFragment();
            if (host != null) {
                host.getFilePickerHost().removeDetachable(this);
            }
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            AttachAdapter fragment = getFragmentOrThrow();
            // The casts rely on the adapter returning a FoldersPresenter as its file picker host
            // and a View as its view host, which AttachAdapterImpl does.
            List<MailBoxFolderEntry> folders = ((FoldersPresenter) fragment.getFilePickerHost())
                    .loadFolderEntries(accessCallBackHolder);
            ((View) fragment.getViewHost()).onFoldersLoaded(folders);
            // Deregisters the event once the folders are delivered; if loading throws, this step
            // is not reached.
            onEventComplete();
        }

        /**
         * Reports cancellation only while the adapter is still reachable and hasFiles returns
         * true; a lost adapter means not cancelled.
         */
        @Override
        public boolean onCancelled() {
            AttachAdapter fragment = getFragment();
            return fragment != null && fragment.hasFiles();
        }
    }

    @Override
    public void showFiles(List<AppwallSection> files) {
        view.setAppwallSections(files);
    }

    @Override
    public AccessibilityErrorDelegate createDelegate() {
        return errorDelegate;
    }

    @Override
    public void selectProfile(MailboxProfile currentAccount) {
        filePicker.onProfileSelected(currentAccount);
    }
}
