package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.my.mail.R;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.ThreadsController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.presentation.PlatePresenter;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.TwoPanelActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The mail list of the current folder: its threads when threads are on and the folder has them,
 * else its messages. A change of the current folder lists the new one.
 */
@LogConfig(logLevel = Level.D, logTag = "MailsFragment")
public class MailsFragment extends SnackbarFragment {

    private static final Log LOG = Log.getLog(MailsFragment.class);

    private long listedFolderId = -1;

    /** The account whose folder is listed: another current account lists its own folder. */
    private String listedLogin;

    /**
     * Another current folder (picked in the drawer) or account: the folder is looked up again and
     * shown. The list of another account is made at once (its folders may not be loaded yet), or,
     * for an account signed in just now, once its profile is stored.
     */
    private final DataManager.ContextChangedListener contextListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext mailboxContext) {
            listAnotherAccount();
            scheduleFolderRefresh();
        }
    };

    /** An account signed in just now is listed once its profile is stored. */
    private final ResourceObserver accountsObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts") {
        @Override
        public void onChanged() {
            super.onChanged();
            listAnotherAccount();
        }
    };

    /**
     * The listed account's threads setting changed (on the threads screen, or by the server's
     * answer after a sign-in): the folder is listed again, as threads or as messages; the loads of
     * the list as it was are dropped.
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener threadsListener =
            new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(android.content.SharedPreferences preferences, String key) {
                    if (getView() != null && listedLogin != null
                            && ru.pelraro.fragments.settings.ThreadPreferenceActivity.threadsPrefKeyForLogin(listedLogin).equals(key)) {
                        detachAndClear();
                        reinitController();
                        ((RefreshableHeadersAccessor) getHeadersAccessor()).reloadHeaders();
                    }
                }
            };

    private void listAnotherAccount() {
        String login = currentLogin();
        if (getView() != null && login != null && !TextUtils.equals(login, listedLogin)
                && !CommonDataManager.from(getContext()).isStoring(login)) {
            reinitController();
            ((RefreshableHeadersAccessor) getHeadersAccessor()).reloadHeaders();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRefresh();
        setHasOptionsMenu(true);
        showDrawerButton();
        // the list's banners are asked for with the list, as the thread's list does
        loadBanners();
        ((RefreshableHeadersAccessor) getHeadersAccessor()).reloadHeaders();
        // the screen takes this list as the one it opens mails from
        if (getActivity() instanceof TwoPanelActivity) {
            ((TwoPanelActivity) getActivity()).onMailsFragmentReady();
        }
        CommonDataManager.from(getContext()).addContextChangedListener(contextListener);
        CommonDataManager.from(getContext()).registerObserver(accountsObserver);
        android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(threadsListener);
    }

    @Override
    public void onDestroyView() {
        CommonDataManager.from(getContext()).removeContextChangedListener(contextListener);
        CommonDataManager.from(getContext()).unregisterObserver(accountsObserver);
        android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(threadsListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCounters();
    }

    /**
     * Outside edit mode the toolbar offers a new mail and the search.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isEditState()) {
            inflater.inflate(R.menu.mails, menu);
        }
    }

    /**
     * Out of edit mode (from the start, and again once edit mode ends) the toolbar's navigation
     * button opens the drawer: home goes to the screen's onUpPressed.
     */
    @Override
    public void updateEditMenu() {
        super.updateEditMenu();
        showDrawerButton();
    }

    private void showDrawerButton() {
        if (!isEditState() && getActivity() instanceof SlideStackActivity) {
            ((SlideStackActivity) getActivity()).applyNavigationIcon(
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_action_menu));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_action_compose) {
            startActivity(WriteActivity.createIntent(getActivity(), WriteActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.toolbar_action_search) {
            startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("exta_use_arrow_as_nav_icon", true));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.mails_fragment;
    }

    @Override
    protected void reloadContent() {
        refreshHeadersAccessor();
    }

    /**
     * Another folder than the listed one gets a new controller, whose stored headers are shown
     * and synced with the server, as on the first showing.
     */
    @Override
    protected void showFolder(MailBoxFolder folder) {
        if (getView() != null && folder.getId() != listedFolderId) {
            reinitController();
            ((RefreshableHeadersAccessor) getHeadersAccessor()).reloadHeaders();
        }
        // out of edit mode the toolbar names the folder again, in place of the picked count
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(folder.getName(getActivity()));
    }

    @Override
    protected BaseMessagesController<?, ?> createMessagesController() {
        MailBoxFolder folder = getCurrentFolder();
        if (folder == null) {
            folder = new MailBoxFolder("", getCurrentFolderId());
        }
        LOG.d("list folder " + folder.getId());
        listedFolderId = folder.getId();
        listedLogin = currentLogin();
        BaseMessagesController<?, ?> controller;
        if (isThreadsEnabled() && MailBoxFolder.isThreadEnabled(folder.getId())) {
            controller = new ThreadsController(this, getSwipeRefresh(), this,
                    new HeadersCallback<MailThreadRepresentation>(), new ThreadsEditModeController(this) {
                    }, folder, this);
        } else {
            controller = new OrdinaryFolderController(getActivity(), this, getSwipeRefresh(), this,
                    new HeadersCallback<MailMessage>(), new MailsEditModeController(this) {
                    }, folder, this, getActivity());
        }
        controller.getMailsAdapter().setMailboxCallback(getClickListenerFactory());
        controller.getMailsAdapter().setListener(this);
        // the banners of the list close and open through this fragment, as in the thread's list
        getAdapterHost().dispatchCallbacks(this);
        getAdapterHost().dispatchData(new BaseAdvertisingFragment.AdClickListener());
        return controller;
    }

    private String currentLogin() {
        MailboxProfile profile = CommonDataManager.from(getContext()).getMailboxContext().getProfile();
        return profile == null ? null : profile.getLogin();
    }

    /**
     * In edit mode: "selected of total"; the folder name is shown otherwise.
     */
    @Override
    public String buildTitle(int messagesInFolder, int selectedItemsCount) {
        return selectedItemsCount + " " + getString(R.string.selected_count_separator) + " " + messagesInFolder;
    }

    @Override
    protected String getStatisticFolderName() {
        return MailBoxFolder.getStatisticName(getCurrentFolderId());
    }

    @Override
    protected Advertising.Location getAdsLocation() {
        return Advertising.Location.FOLDER;
    }

    public void onHeaderShown(MailViewFragment.HeaderInfo<?> header) {
        setHeaderInfo(header);
    }

    private class HeadersCallback<T extends MailItem<?>> extends RefreshCallback<T> {

        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            restoreEditState();
        }

        /**
         * The stored headers loaded become the rows of the list, as in the thread's list, with
         * the meta thread rows placed among them.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onUpdateHeadersComplete(List<T> headers) {
            ((BaseMailMessagesAdapter<T, ?>) getMailsAdapter()).setMailMessages(headers);
            ((BaseMessagesController<T, ?>) getMessagesController()).updateMetaThreads(headers);
        }
    }

    /**
     * Tells the plates whether a permission is granted.
     */
    public static class ActivityProvider implements PlatePresenter.PermissionChecker {

        private final Context context;

        public ActivityProvider(Context context) {
            this.context = context;
        }

        @Override
        public boolean isGranted(Permission permission) {
            return permission.isGranted(context);
        }
    }

    /**
     * Asks the user for a permission through the mail activity in front.
     */
    public static class PermissionRequester {

        private final Context context;

        public PermissionRequester(Context context) {
            this.context = context;
        }

        public void requestPermission(Permission permission, int requestCode) {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context,
                        Permission.permissionsToNames(context, Collections.singletonList(permission)), requestCode);
            }
        }
    }
}
