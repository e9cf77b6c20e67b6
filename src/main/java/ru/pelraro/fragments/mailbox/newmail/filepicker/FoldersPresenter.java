/*
 * Mediates between the folder list fragment and the rest of the app: it opens settings, the
 * feedback compose screen, the apps promo screen, the exit dialog and account setup, and it builds
 * folder entries from the data manager. Ad-related paths run only when ads are enabled and record
 * banner clicks for analytics. Context, activity and fragment manager are fetched from the
 * fragment on every call, so most methods need the fragment to be attached, and access events are
 * forwarded back to the fragment.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.mail.R;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.MailApplication;
import ru.pelraro.QualityCallableSelector;
import ru.pelraro.ads.AdsService;
import ru.pelraro.ads.MyTargetAdsManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.fragments.mailbox.CrossPromoPresenterEvent;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.FoldersView;
import ru.pelraro.fragments.mailbox.FragmentPresenter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailBoxFolderEntryImpl;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ActivityCallbacks;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.WriteActivity;

public class FoldersPresenter implements FragmentPresenter<FragmentPresenter.View<FoldersView>> {

    private final FoldersFragment fragment;

    public FoldersPresenter(FoldersFragment fragment) {
        this.fragment = fragment;
    }

    public Context getContext() {
        return fragment.getContext();
    }

    public void openSettings() {
        openSettingsScreen();
    }

    public void onCrossPromo(final CrossPromoPresenterEvent event) {
        // The event is forwarded to the fragment through a callable registered only for GOOD
        // connection quality, so the selector decides from the measured quality whether it runs;
        // the event must also be a BaseAccessEvent for the cast.
        if (isAdsEnabled()) {
            new QualityCallableSelector.Builder<Void>(getContext())
                    .putCallable(ConnectionQuality.GOOD, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            onAccessEvent((BaseAccessEvent) event);
                            return null;
                        }
                    }).build().select();
        }
    }

    public void openAllAppsPromo() {
        startIntent(new Intent(getActivity(), AllAppsPromoActivity.class));
    }

    public void onBannerClick(NativeAppwallBanner banner, int position) {
        trackBannerClick(banner, position);
    }

    @Analytics
    private void trackBannerClick(NativeAppwallBanner banner, int position) {
        MyTargetAdsManager.from(getContext()).onBannerClick(banner);
        fragment.getFolderListAdapter().notifyDataSetChanged();

        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("App_Click"));
        params.put("App_name", String.valueOf(banner.getTitle()));
        params.put("adPosition", String.valueOf(position));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("FolderList_Action", params);
        }
    }

    private boolean isAdsEnabled() {
        // Requires both the user's ad setting and the R.bool.adman_enable resource to be true.
        return BaseSettingsActivity.isAdEnabled(getActivity()) && getResourcesForAds().getBoolean(R.bool.adman_enable);
    }

    private Resources getResourcesForAds() {
        return getActivity().getResources();
    }

    public FragmentActivity getActivity() {
        return fragment.getActivity();
    }

    private void openSettingsScreen() {
        startIntent(new Intent(getActivity(), SettingsActivity.class));
    }

    private void startIntent(Intent intent) {
        getActivity().startActivity(intent);
    }

    public void openWriteScreen() {
        // Opens the compose screen for the feedback action, with the default category added to the
        // intent.
        startIntent(WriteActivity.createIntentForAction(getString(R.string.action_feedback))
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    private String getString(int resId) {
        return getActivity().getString(resId);
    }

    public void showExitDialog() {
        ExitDialog dialog = ExitDialog.newInstance();
        // The fragment is the target with the LOGOUT code, so the dialog's result returns to it.
        dialog.setTargetWithCode(fragment, RequestCode.LOGOUT);
        dialog.show(getFragmentManager(), "ExitDialog");
    }

    public List<MailBoxFolderEntry> loadFolderEntries(AccessCallBackHolder accessHolder)
            throws AccessibilityException {
        List<MailBoxFolder> folders = CommonDataManager.from(fragment.getContext()).getAllFolders(accessHolder);
        List<MailBoxFolderEntry> folderEntries = new ArrayList<MailBoxFolderEntry>();
        for (MailBoxFolder folder : folders) {
            folderEntries.add(new MailBoxFolderEntryImpl(folder.getId(),
                    folder.getName(),
                    folder.isSubFolder(),
                    folder.getMessagesCount(),
                    folder.isAccessRestricted(),
                    folder.getUnreadMessagesCount()));
        }
        return folderEntries;
    }

    public FoldersFragment getFragment() {
        return fragment;
    }

    public AdsService getBannerAnalytics() {
        return MyTargetAdsManager.from(getContext());
    }

    public void openAccountSettings() {
        addAccount();
    }

    public void onProfileSelected(MailboxProfile mailboxProfile) {
        ((ActivityCallbacks) getActivity()).onAccountSelected(mailboxProfile);
    }

    private void addAccount() {
        // The application context must be a MailApplication, whose account manager wrapper starts
        // the add-account flow from the current activity.
        MailApplication application = (MailApplication) getActivity().getApplicationContext();
        application.getAccountManagerWrapper()
                .addAccount("com.my.mail", "ru.pelraro", null, null, getActivity(), null, null);
    }

    public boolean exitToClearTask() {
        // Returns false and starts nothing when the fragment is missing or detached. The two flags
        // make ClearTaskActivity start in a cleared task, and the current activity is then
        // finished.
        if (fragment != null && fragment.isAdded()) {
            Activity activity = fragment.getActivity();
            Intent intent = new Intent(activity, ClearTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }

    private FragmentManager getFragmentManager() {
        return fragment.getFragmentManager();
    }

    @Override
    public void onAccessEvent(BaseAccessEvent event) {
        fragment.executeAccessEvent(event);
    }

    @Override
    public void onDetachable(Detachable detachable) {
        fragment.removeDetachable(detachable);
    }

    @Override
    public FragmentPresenter.View getView() {
        return getFragment();
    }
}
