/*
 * Builds and runs the navigation drawer's folder list: a header with the current account's login
 * and name, a horizontal carousel of accounts, and settings and add-account buttons, followed by
 * one list that joins mail folders, a logout item, a feedback item and appwall banner sections.
 * User actions go to an AttachAdapter presenter created in onCreate, which answers through
 * callbacks such as onFoldersLoaded, setAppwallSections and requestReload. The presenter listens
 * to CommonDataManager context changes from onViewCreated until onDestroyView, so the views exist
 * whenever it calls back. The tracking methods send analytics events only while the fragment is
 * added to an activity, and each meta folder is reported at most once per tracking session.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.adapter.AccountsItemDecoration;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.adapter.CarouselLayoutManager;
import ru.pelraro.fragments.adapter.CarouselSnapHelper;
import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.CompositeMenuAdapter;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter2;
import ru.pelraro.fragments.adapter.MenuAdapter;
import ru.pelraro.fragments.adapter.ProfileListener;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FoldersPresenter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.ActionChain;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.fragments.view.BackgroundObserver;
import ru.pelraro.fragments.view.RoundDrawable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ActivityCallbacks;
import ru.pelraro.ui.ExpandedDrawerLayout;
import ru.pelraro.ui.PanelHost;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.utils.Locator;

/**
 * One object serves as listener for the folder list, the folder adapter, the accounts carousel and
 * the presenter, so all their callbacks arrive here.
 */
@LogConfig(logTag = "FoldersFragment", logLevel = Level.D)
public class FoldersFragment extends BaseMailboxFragment implements AdapterView.OnItemClickListener,
        MailFoldersAdapter.ChangeListener, MailFoldersAdapter2.FolderClickListener<MailBoxFolderEntry>,
        ProfileListener<MailboxProfile>, PresenterHolder, AttachAdapter.Callbacks, FolderCallbacks.Listener{

    private final static Log LOG = Log.getLog(FoldersFragment.class);
    /**
     * Created in onCreate and used by the click handlers below; getPresenter and getAttachAdapter
     * both return this same instance.
     */
    private AttachAdapter presenter;

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    private ActivityCallbacks activityCallbacks;
    protected ListView folderList;

    private MailFoldersAdapter2 folderAdapter;
    private FolderListAdapter folderListAdapter;
    private CommonDataManager dataManager;

    private RecyclerView accountsRecycler;
    private AccountsAdapter accountsAdapter;
    private LinearLayoutManager layoutManager;
    private AccountsItemDecoration accountsDecoration;

    private TextView accountLoginView;
    private TextView accountNameView;

    /**
     * Looked up from the activity in onAttach and cleared in onDetach; trackFolderClick calls it
     * directly, so folder clicks rely on the fragment being attached.
     */
    private PanelHost panelHost;
    /**
     * True between enableMetaTracking and disableMetaTracking; only then does trackMetaFolders
     * report anything.
     */
    private boolean metaTrackingEnabled;
    /**
     * Meta folder ids already reported in the current tracking session; enableMetaTracking empties
     * it, so each session reports each id once.
     */
    private Set<Long> trackedMetaFolders = new HashSet<Long>();

    @NonNull
    @Override
    public Object getPresenter() {
        return getAttachAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityCallbacks; if it does not, the cast failure is
        // replaced by a ClassCastException whose message names the activity and the interface.
        try {
            activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ActivityCallbacks.class.getSimpleName());
        }
        panelHost = ActivityUtils.find(activity, PanelHost.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references stops the detached fragment from holding on to the old
        // activity.
        panelHost = null;
        activityCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is passed as the presenter's callbacks and is also wrapped in a
        // FoldersPresenter delegate; the AttachFactory comes from the application-level Locator,
        // so whatever factory is registered there decides the concrete presenter.
        FoldersPresenter componentDelegate = new FoldersPresenter(this);
        presenter = Locator.from(getContext().getApplicationContext())
                .locate(AttachFactory.class).create(createDelegate(), this, componentDelegate);
        attachDelegateFactory(presenter, savedInstanceState);
        // Created here rather than in onCreateView because onCreateView adds folderListAdapter as
        // a list section and onViewCreated registers with dataManager.
        dataManager = CommonDataManager.from(getActivity());
        folderListAdapter = new FolderListAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header on every resume, so a profile change made while the fragment was
        // paused shows up.
        updateAccountHeader();
    }

    public FolderListAdapter getFolderListAdapter() {
        return folderListAdapter;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_folders, container, false);
        // Inflated without a parent because the ListView takes ownership of it through
        // addHeaderView below.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.folder_fragment_list_header, null);
        accountLoginView = (TextView) header.findViewById(R.id.current_account_login);
        accountNameView = (TextView) header.findViewById(R.id.current_account_name);
        folderList = (ListView) result.findViewById(R.id.folder_list);
        folderList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CompositeMenuAdapter menuAdapter = new CompositeMenuAdapter(getActivity());
        // The fragment is passed twice, once as change listener and once as click listener;
        // onChanged then asks the presenter to load folders at once, and the result arrives later
        // through onFoldersLoaded.
        folderAdapter = new MailFoldersAdapter2(getActivity(), this, this);
        onChanged();
        // Sections are shown in the order they are added: folders, logout, feedback, then appwall
        // banners; positions given to onItemClick run across all of them after the header.
        menuAdapter.addSection(new CompositeAdapter.AdapterSection(folderAdapter));
        CompositeMenuAdapter.MenuItem logout = new CompositeMenuAdapter.MenuItem(logoutAction, R.drawable.ic_sign_out,
                getString(R.string.contactlistmenu_quit));
        menuAdapter.addSection(new CompositeAdapter.AdapterSection(new LogoutMenu(this, logout)));
        menuAdapter.addSection(new CompositeAdapter.AdapterSection(new FeedbackMenu(this)));
        menuAdapter.addSection(new CompositeAdapter.AdapterSection(folderListAdapter));

        // The header is added before setAdapter because on older platform versions ListView
        // rejects a header added after its adapter has been set.
        folderList.addHeaderView(header);
        folderList.setAdapter(menuAdapter);
        folderList.setOnItemClickListener(this);

        View accountsAndSettings = header.findViewById(R.id.accounts_and_settings_container);
        ImageView ivSettings = (ImageView) header.findViewById(R.id.open_settings_screen_btn);
        // VectorDrawableCompat lets the vector icons load on platform versions that have no native
        // vector drawable support.
        ivSettings.setImageDrawable(VectorDrawableCompat.create(getResources(),
                R.drawable.ic_settings, getContext().getTheme()));
        ivSettings.setOnClickListener(new SettingsClickListener());
        ImageView ivAddAccount = (ImageView) header.findViewById(R.id.request_add_acc_btn);
        ivAddAccount.setImageDrawable(VectorDrawableCompat.create(getResources(),
                R.drawable.ic_add, getContext().getTheme()));
        ivAddAccount.setOnClickListener(new AddAccountClickListener());
        // The background may start as a plain color and be replaced later through the observer
        // that buildContainerBackground registers.
        accountsAndSettings.setBackgroundDrawable(buildContainerBackground(accountsAndSettings));
        initAccountsRecycler(header);
        return result;
    }

    private void initAccountsRecycler(View root) {
        accountsRecycler = (RecyclerView) root.findViewById(R.id.accounts_recycler);
        // The layout manager and the adapter get the application context rather than the activity.
        Context context = getContext().getApplicationContext();
        layoutManager = new CarouselLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        accountsAdapter = new AccountsAdapter(context, this);
        accountsRecycler.setLayoutManager(layoutManager);
        // A null item animator turns off RecyclerView's default animations when account items
        // change.
        accountsRecycler.setItemAnimator(null);
        accountsDecoration = new AccountsItemDecoration();
        accountsRecycler.addItemDecoration(accountsDecoration);
        accountsRecycler.setAdapter(accountsAdapter);
        // The snap helper receives both the layout manager and the adapter so it can settle the
        // carousel on one account.
        CarouselSnapHelper snapHelper = new CarouselSnapHelper(layoutManager, accountsAdapter);
        snapHelper.attachToRecyclerView(accountsRecycler);
    }

    @Override
    public void onFolderIdClick(long id) {
        // Clicks reported by the folder adapter by id are routed only to tracking, which also
        // notifies the panel host.
        trackFolderClick(id);
    }

    @Override
    public void setAppwallSections(List<AppwallSection> sections) {
        // Replaces the banner sections wholesale; updateAppwallSections does the same.
        folderListAdapter.setSections(sections);
    }

    @Override
    public void requestReload() {
        // Refreshes only the account header; the folder list is reloaded separately through
        // onChanged or reloadFolders.
        updateAccountHeader();
    }

    @Override
    public void onFoldersLoaded(List<MailBoxFolderEntry> folders) {
        // Entries are replaced before meta tracking runs, so meta folders that arrive with this
        // load are counted when tracking is on.
        folderAdapter.setEntries(folders);
        trackMetaFolders();
    }

    @NonNull
    public AttachAdapter getAttachAdapter() {
        return presenter;
    }

    public void onProfileSelected(MailboxProfile profile) {
        presenter.selectProfile(profile);
    }

    public void copyLogin(MailboxProfile item) {
        // The clipboard entry is labelled with the email label string and holds the login; the
        // third resource is the toast text shown after copying.
        ContentHost host = new ContentHost(R.string.clipboard_label_email, item.getLogin(), R.string.copied_to_clipboard_toast_email);
        host.copyToClipboard(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pairs with onDestroyView: the context listener and accounts observer registered here are
        // removed there.
        dataManager.addContextChangedListener(presenter);
        accountsAdapter.registerObserver();
        accountsAdapter.reloadAccounts();
        updateAccountHeader();
        // Folders load only if onCreateView has already built folderAdapter.
        reloadFolders();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView () {
        LOG.d("onDestroyView");
        // The folder adapter may be null if its view was never built, so its observer is
        // unregistered only when it exists.
        if (folderAdapter != null) {
            folderAdapter.unregisterObserver();
        }
        dataManager.removeContextChangedListener(presenter);
        accountsAdapter.unregisterObserver();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        LOG.d("onPause");
        super.onPause();
    }

    /**
     * With no current profile the header is left as it was; otherwise the name line is hidden when
     * no first or last name is stored.
     */
    private void updateAccountHeader () {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            accountLoginView.setText(profile.getLogin());
            final String fullName = buildFullName(profile.getLogin());
            accountNameView.setText(fullName);
            accountNameView.setVisibility(TextUtils.isEmpty(fullName) ? View.GONE : View.VISIBLE);
        }
    }

    private void reloadFolders() {
        if (folderAdapter != null) {
            presenter.reloadFolders();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof CompositeMenuAdapter.MenuItem) {
            ((CompositeMenuAdapter.MenuItem) item).action.run();
        } else if (item instanceof NativeAppwallBanner) {
            NativeAppwallBanner ad = (NativeAppwallBanner) item;
            presenter.onBannerClick(ad, position);
        } else if (item instanceof AppwallSection) {
            presenter.onAppwallSectionClick();
        } else if (item instanceof MailBoxFolderEntry && folderAdapter != null) {
            // The folder is read again through the parent's adapter, which gives the same item at
            // this position.
            MailBoxFolderEntry folder = (MailBoxFolderEntry) parent.getAdapter().getItem(position);
            if (folder != null) {
                presenter.onFolderIdSelected(folder.getId());
            }
        }
    }

    /**
     * Reads the first and last name stored on the account for this login and joins the non-empty
     * ones with one space; for first "Ann" and an empty last name the result is "Ann", and when
     * both are empty it is an empty string.
     */
    protected String buildFullName(String email) {
        Account account = new Account(email, "com.my.mail");
        Context context = getContext();
        AccountStore manager = ((MailApplication) context.getApplicationContext()).getAccountManagerWrapper();
        String firstName = manager.getAccountValue(account, "account_key_first_name");
        String lastName = manager.getAccountValue(account, "account_key_last_name");
        List<String> validNames = new ArrayList<>();
        if (!TextUtils.isEmpty(firstName)) {
            validNames.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            validNames.add(lastName);
        }
        String result = TextUtils.join(" ", validNames);
        return result;
    }

    /**
     * The logout call goes through an ActionChain started from the current activity rather than
     * straight to the presenter.
     */
    private final Runnable logoutAction = new Runnable() {
        @Override
        public void run() {
            ActionChain.of(getActivity())
                    .then(new Runnable() {
                        @Override
                        public void run() {
                            presenter.logout();
                        }
                    })
                    .start();
        }
    };

    @Analytics
    public void trackFolderClick(Long folderId) {
        // The panel host is told about the selection before any analytics work, so it happens even
        // when no event is sent.
        panelHost.onFolderSelected(folderId);

        ContextWrapper context;
        // While the fragment is added the activity is used; otherwise an AnalyticsExempt context
        // is used, and the instanceof check below then suppresses sending. The same rule is used
        // by the other tracking methods.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }

        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("Action", String.valueOf("Folder_Click"));
        FolderStateHelper stateHelper = new FolderStateHelper();
        data.put("Folder_name", String.valueOf(stateHelper.getStatisticName(folderId)));
        // FolderStateHelper.isCustomFolder returns false regardless of the folder, so here only
        // the exempt check decides whether the event is sent.
        boolean folder = stateHelper.isCustomFolder();

        boolean isAnalyticsExempt = context instanceof AnalyticsExempt;
        if (!isAnalyticsExempt && !folder) {
            AnalyticsTracker.from(context).send("FolderList_Action", data);
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only successful results trigger follow-up work, and the base class sees every result
        // whatever its code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LOGOUT:
                    resetCurrentAvatar();
                    break;
                case CLEAR_SPAM:
                    onClearSpamFinished();
                    break;
                case CLEAR_BIN:
                    onClearBinFinished();
                    break;
                default:
                    break;
            }
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    private void resetCurrentAvatar() {
        // The avatar is reset only if the current account's item is laid out; findViewByPosition
        // returns null for an item off screen, and then nothing changes.
        int currentPosition = accountsAdapter.getCurrentPosition();
        View current = layoutManager.findViewByPosition(currentPosition);
        if (current != null) {
            // The item layout must contain an AccountImageView with this id, or the cast fails.
            AccountImageView avatar = (AccountImageView) current.findViewById(R.id.account_avatar);
            avatar.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    @Analytics
    private void onClearBinFinished() {
        LOG.d("onClearBinActionFinished");

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }

        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("Action", String.valueOf("ClearBin"));
        boolean isAnalyticsExempt = context instanceof AnalyticsExempt;
        if (!isAnalyticsExempt) {
            AnalyticsTracker.from(context).send("FolderList_Action", data);
        }
    }

    @Analytics
    private void onClearSpamFinished() {
        LOG.d("onClearSpamActionFinished");

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }

        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("Action", String.valueOf("ClearSpam"));
        boolean isAnalyticsExempt = context instanceof AnalyticsExempt;
        if (!isAnalyticsExempt) {
            AnalyticsTracker.from(context).send("FolderList_Action", data);
        }
    }

    /**
     * A field initializer, so it exists before onCreateView builds the FeedbackMenu that reads it.
     */
    private final Runnable feedbackAction = new Runnable() {
        @Override
        public void run() {
            ActionChain.of(getActivity())
                    .then(new Runnable() {
                        @Override
                        public void run() {
                            presenter.openFeedback();
                        }
                    })
                    .start();
        }
    };

    @Override
    public void onFolderClick(MailBoxFolderEntry folder) {
        // Only the spam and trash folders react here, each by opening a confirmation dialog whose
        // result comes back through onRequestResult; other folders are ignored.
        if (folder.getId() == MailBoxFolder.FOLDER_ID_SPAM) {
            showClearSpamDialog();
        } else if (folder.getId() == MailBoxFolder.FOLDER_ID_TRASH) {
            showClearBinDialog();
        }
    }

    private void showClearSpamDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(MailBoxFolder.FOLDER_ID_SPAM);
        // The dialog targets this fragment with CLEAR_SPAM, which onRequestResult maps to
        // onClearSpamFinished.
        dialog.setTarget(this, RequestCode.CLEAR_SPAM);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, instead of throwing; both dialogs use the same tag.
        getFragmentManager().beginTransaction().add(dialog, "CleanConfirmDialog").commitAllowingStateLoss();
    }

    private void showClearBinDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(MailBoxFolder.FOLDER_ID_TRASH);
        dialog.setTarget(this, RequestCode.CLEAR_BIN);
        getFragmentManager().beginTransaction().add(dialog, "CleanConfirmDialog").commitAllowingStateLoss();
    }

    /**
     * A single feedback row that shows only its bottom divider.
     */
    private static class FeedbackMenu extends FoldersMenuAdapter {

        public FeedbackMenu(FoldersFragment fragment) {
            super(fragment.getActivity(), Arrays.asList(
                    new CompositeMenuAdapter.MenuItem(fragment.feedbackAction,
                            R.drawable.ic_accounts_feedback, fragment.getString(R.string.contactlistmenu_feedback))));
        }

        @Override
        protected int getTopDividerVisibility() {
            return View.GONE;
        }

        @Override
        protected int getBottomDividerVisibility() {
            return View.VISIBLE;
        }
    }

    /**
     * A single logout row that shows only its top divider; the true flag is passed on to
     * MenuAdapter.
     */
    private static class LogoutMenu extends FoldersMenuAdapter {

        public LogoutMenu(FoldersFragment fragment, CompositeMenuAdapter.MenuItem logout) {
            super(fragment.getActivity(), Arrays.asList(logout), true);
        }

        @Override
        protected int getBottomDividerVisibility() {
            return View.GONE;
        }

        @Override
        protected int getTopDividerVisibility() {
            return View.VISIBLE;
        }
    }

    /**
     * Keeps its context so getView can read the string resources it compares and sets.
     */
    private static class FoldersMenuAdapter extends MenuAdapter {
        private final Context context;

        public FoldersMenuAdapter(Context context, List<CompositeMenuAdapter.MenuItem> items, boolean dependOnStyle) {
            super(context, items, dependOnStyle);
            this.context = context;
        }

        public FoldersMenuAdapter(Context context, List<CompositeMenuAdapter.MenuItem> items) {
            super(context, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View item = super.getView(position, convertView, parent);
            // The logout row is recognised by its title matching the quit string, and that row
            // gets the exit-button tag under the folder_list key.
            if (getMenuItem(position).getTitle().equals(context.getString(R.string.contactlistmenu_quit))) {
                item.setTag(R.id.folder_list, context.getString(R.string.tag_exit_button));
            }
            return item;
        }
    }

    private class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            presenter.openSettings();
        }
    }

    private class AddAccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            presenter.addAccount();
        }
    }

    /**
     * Supplies the folder's statistic name from MailBoxFolder; isCustomFolder returns false for
     * every folder.
     */
    public static class FolderStateHelper {
        public String getStatisticName(Long folderId) {
            return MailBoxFolder.getStatisticName(folderId);
        }

        public boolean isCustomFolder() {
            return false;
        }
    }

    @Keep
    private String getCurrentFolderName() {
        // The activity must implement AccessibilityErrorDelegate for this cast to succeed.
        MailBoxFolder folder = dataManager.getFolder(
                new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null),
                dataManager.getCurrentFolderId());
        // Returns null when no folder matches the current id; trackFoldersView then sends the text
        // "null".
        return folder == null ? null : folder.getName();
    }

    @Override
    public void updateAppwallSections(List<AppwallSection> updatedSections) {
        folderListAdapter.setSections(updatedSections);
    }

    @Analytics
    public void trackMenuOpen() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        boolean isAnalyticsExempt = context instanceof AnalyticsExempt;
        if (!isAnalyticsExempt) {
            AnalyticsTracker.from(context).send("MenuOpen_Action", data);
        }
    }

    @Override
    public void onChanged() {
        // Called both when the folder adapter reports a change and once from onCreateView; the
        // reloaded list comes back through onFoldersLoaded.
        getAttachAdapter().reloadFolders();
    }

    @Analytics
    public void trackFoldersView() {
        // The appwall adapter is refreshed before its item count is read for adQty below.
        folderListAdapter.notifyDataSetChanged();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("adEnabled", String.valueOf(isAdsEnabled()));
        data.put("CurrentFolder", String.valueOf(getCurrentFolderName()));
        data.put("adQty", String.valueOf(getAdCount()));
        boolean isAnalyticsExempt = context instanceof AnalyticsExempt;
        if (!isAnalyticsExempt) {
            AnalyticsTracker.from(context).send("FolderList_View", data);
        }
    }

    private boolean isAdsEnabled() {
        // Ads count as enabled only when both the user setting and the adman_enable resource are
        // true.
        boolean adsEnabled = false;
        if (BaseSettingsActivity.isAdsEnabled(getActivity())) {
            adsEnabled = getResources().getBoolean(R.bool.adman_enable);
        }
        return adsEnabled;
    }

    private int getAdCount() {
        // The number of items in the appwall adapter is reported as the ad quantity.
        return folderListAdapter.getCount();
    }

    public void resetAdapter() {
        folderListAdapter.resetShownBanners();
    }

    public void enableMetaTracking() {
        // Clearing the reported ids first means a new session reports every meta folder again, and
        // the immediate check covers folders already loaded.
        trackedMetaFolders.clear();
        metaTrackingEnabled = true;
        trackMetaFolders();
    }

    public void disableMetaTracking() {
        metaTrackingEnabled = false;
    }

    /**
     * The drawer closed: meta folders are no longer being looked at.
     */
    public void onDrawerClosed() {
        disableMetaTracking();
    }

    /**
     * The drawer is out of sight: banners count as shown again on its next opening.
     */
    public void onDrawerHidden() {
        resetAdapter();
    }

    private void trackMetaFolders() {
        // For example, with a loaded list holding two meta folders, the first call after
        // enableMetaTracking sends two events and later calls send none until tracking is enabled
        // again.
        if (metaTrackingEnabled) {
            for (int i = 0; i < folderAdapter.getCount(); i++) {
                MailBoxFolderEntry folder = folderAdapter.getEntry(i);
                long folderId = folder.getId();
                if (MailBoxFolder.isMetaFolder(folderId) && !trackedMetaFolders.contains(folderId)) {
                    sendMetaFolderView();
                    trackedMetaFolders.add(folderId);
                }
            }
        }
    }

    @Analytics
    private void sendMetaFolderView() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        boolean isAnalyticsExempt = context instanceof AnalyticsExempt;
        if (!isAnalyticsExempt) {
            AnalyticsTracker.from(context).send("MetaThread_Folder_View", data);
        }
    }

    public static Drawable buildContainerBackground(View container) {
        // Uses the shared picture background clipped by RoundDrawable when it is already
        // available; when it is not yet available, an observer is registered so the container can
        // be updated later and a plain color is used meanwhile; without MailResources the plain
        // color is the only choice.
        Drawable background;
        MailResources resources = ((MailApplication) container.getContext().getApplicationContext()).getMailResources();
        if (resources != null) {
            BitmapDrawable drawable = resources.pickDrawable(R.drawable.picture_background);
            if (drawable != null) {
                RoundDrawable round = RoundDrawable.create(container.getContext(), drawable.getBitmap());
                // The round drawable is offset by the accounts container height and the drawer's
                // top inset.
                round.setOffsets(container.getResources().getDimensionPixelSize(R.dimen.accounts_container_height),
                        ExpandedDrawerLayout.getTopInset(container.getContext()));
                background = round;
            } else {
                resources.registerDrawableObserver(R.drawable.picture_background, new BackgroundObserver(container));
                background = new ColorDrawable(ContextCompat.getColor(container.getContext(), R.color.main_background_color));
            }
        } else {
            background = new ColorDrawable(ContextCompat.getColor(container.getContext(), R.color.main_background_color));
        }
        return background;
    }

}
