package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The presenter of the folder drawer: it loads the folders and the appwall sections into its
 * view and carries out what the user picks there.
 */
public interface AttachAdapter extends Presenter, AccessibilityErrorDelegateFactory, DataManager.ContextChangedListener {

    void openSettings();

    void openFeedback();

    void onBannerClick(com.my.target.nativeads.banners.NativeAppwallBanner banner, int position);

    void logout();

    void onAppwallSectionClick();

    void onFolderIdSelected(long folderId);

    void reloadFolders();

    boolean hasFiles();

    void addAccount();

    void showFiles(List<AppwallSection> files);

    void selectProfile(MailboxProfile profile);

    /**
     * What the presenter shows things in.
     */
    interface View extends Presenter.ViewHost {

        void onFolderIdClick(long folderId);

        void requestReload();

        void onFoldersLoaded(@NonNull List<MailBoxFolderEntry> folders);

        void setAppwallSections(List<AppwallSection> sections);
    }

    /**
     * The drawer fragment as the presenter's view.
     */
    interface Callbacks extends View, FragmentPresenter.View<FoldersView> {
    }
}
