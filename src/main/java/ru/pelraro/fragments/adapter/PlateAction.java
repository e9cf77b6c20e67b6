/*
 * Defines what happens when a plate is acted on: each nested subclass implements execute(activity,
 * plate) with one effect, such as an account-add flow, a share or invite, a store or feedback
 * screen, a permission request or a configured button. EmptyAction and NoOpAction do nothing.
 * PlateButtonAction picks a button by index and, if the plate has statistics, first waits for the
 * ad tracker and an advertising sync, then launches the button's intent, action or URL through a
 * PlateCallback. The account actions read the free-account sets that PlateShownChecker's show
 * rules also use.
 */
package ru.pelraro.fragments.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.my.mail.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.chrometabs.CustomTabsLauncher;
import ru.pelraro.mailapp.resolver.ResolverProvider;
import ru.pelraro.mailapp.resolver.ResultCallback2;
import ru.pelraro.mailapp.resolver.callbacks.MakeRequestCallback;
import ru.pelraro.mailapp.resolver.callbacks.PlateCallback;
import ru.pelraro.mailapp.resolver.callbacks.ShowCallback;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.mailbox.cmd.server.DefaultParamsPolicy;
import ru.pelraro.mailbox.cmd.server.RbHostProvider;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SocialShareType;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.PlayMarketIntentCreator;
import ru.pelraro.mailbox.content.update.CustomPlateButtonAction;
import ru.pelraro.presentation.Plate;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.DbIntegrityReporter;
import ru.pelraro.util.ErrorInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.UriUtils;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

@LogConfig(logLevel = Level.D, logTag = "PlatePendingAction")
public abstract class PlateAction {

    public static final Log LOG = Log.getLog(PlateAction.class);

    /**
     * Implementations use the activity to start screens or dialogs and its application context for
     * app-wide services; several read plate fields without a null check, so callers should pass a
     * real plate.
     */
    public abstract void execute(FragmentActivity context, Plate plate);

    /**
     * Starts the app's add-account flow, prefilled from the free device accounts whose domain
     * matches one of the plate's domains.
     */
    public static class AddMailAccountAction extends BaseAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            addMailAccount(activity, plate);
        }

        private void addMailAccount(FragmentActivity activity, Plate plate) {
            // plate.getDomains() must not be null, because buildBundle calls toArray on it and
            // copies it into a set.
            Bundle bundle = buildBundle(activity, plate.getDomains());
            ((MailApplication) activity.getApplicationContext()).getAccountManagerWrapper()
                    .addAccount("com.my.mail", "ru.pelraro", null, bundle, activity, null, null);
        }

        private Bundle buildBundle(Context context, List<String> domains) {
            LOG.d("domains : " + Arrays.toString(domains.toArray()));
            Set<String> freeEmailAccounts = PlateShownChecker.getFreeEmailAccounts(context);
            LOG.d("freeEmailAccounts : " + Arrays.toString(freeEmailAccounts.toArray()));
            boolean mainCriteria;
            Bundle b = null;
            // Filtering works on a copy because CollectionUtils.filter removes rejected elements
            // in place; the set returned by PlateShownChecker stays as it was.
            Set<String> filtered = new HashSet<>(freeEmailAccounts);
            CollectionUtils.filter(filtered, new DomainFilter(new HashSet<>(domains)));
            LOG.d("filtered : " + Arrays.toString(filtered.toArray()));
            mainCriteria = filtered.size() == 1;
            LOG.d("main criteria is ok : " + mainCriteria);

            if (mainCriteria) {
                b = new Bundle();
                String account = filtered.iterator().next();
                b.putString("add_account_login", account);
                // Account type and service are both derived from the single matching address.
                b.putString("mailru_accountType", Authenticator.resolveAccountType(account, null).toString());
                b.putString("EMAIL_SERVICE_TYPE",
                        EmailServiceResources.MailServiceResources.fromAccount(account).getService());
                LOG.d("Bundle : " + b);
            } else if (filtered.size() == 0) {
                b = new Bundle();
                b.putBoolean("skip_service_chooser", true);
                b.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                b.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.OTHER.getService());
                LOG.d("Bundle : " + b);
            } else {
                LOG.d("Bundle : " + b);
            }

            return b;
        }

        /**
         * Raw Commons Collections predicate; evaluate casts each element to String, so it only
         * fits collections of account names.
         */
        private static class DomainFilter implements Predicate  {

            private Set<String> domains;

            @Override
            public boolean evaluate(Object object) {
                return matchesDomain((String) object);
            }

            public DomainFilter(HashSet<String> domains) {
                this.domains = domains;
            }

            public boolean matchesDomain(String account) {
                String[] split = account.split("@");
                String parsedDomain = split[split.length - 1];
                // An empty domain set accepts every account, so a plate with no domains offers all
                // free accounts.
                return domains.contains(parsedDomain) || domains.isEmpty();
            }
        }
    }


    /**
     * Shares a text message containing a link, limited to the one app named by the plate's social
     * share type.
     */
    public static class ShareAction extends BaseAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);

            // The plate's tracking URL wins; the string-resource link is used only when the plate
            // has none.
            String trackingUrl = null;
            if (plate.getTrackingUrl() != null) {
                trackingUrl = plate.getTrackingUrl();
            } else {
                trackingUrl = activity.getString(R.string.intent_share_link_url);
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.intent_share_msg_text,
                    trackingUrl));
            intent.setType("text/plain");
            // ShareAppRuleProvider runs the same package lookup to check whether a text/plain send
            // to this package resolves.
            intent.setPackage(SocialShareType.create(plate.getSocialShareType()).getPkg());
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.intent_share_button_ok)));
        }
    }

    /**
     * Shows the Facebook app-invite dialog with the app link and preview image taken from string
     * resources.
     */
    public static class FacebookInviteAction extends BaseAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            AppInviteDialog.show(activity,
                    new AppInviteContent.Builder()
                            .setApplinkUrl(activity.getString(R.string.fb_invite_applink))
                            .setPreviewImageUrl(activity.getString(R.string.fb_invite_logo_url))
                            .build());
        }
    }

    /**
     * Turns on threaded view for the default account, using the application context.
     */
    public static class ThreadsAction extends BaseAction {

        @Override
        public void execute(final FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            ThreadPreferenceActivity.enableThreadsForDefaultAccount(activity.getApplicationContext());
        }
    }

    /**
     * Opens whatever activity handles the action string from resources, as an implicit intent with
     * the default category.
     */
    public static class FeedbackAction extends BaseAction {

        @Override
        public void execute(final FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            activity.startActivity(new Intent(activity.getString(R.string.action_feedback))
                    .addCategory(Intent.CATEGORY_DEFAULT));
        }
    }

    /**
     * Starts the Google app-invite flow for a result; the outcome arrives in the activity's
     * onActivityResult under RequestCode.GOOGLE_SHARE.
     */
    public static class GoogleInviteAction extends BaseAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);

            activity.startActivityForResult(
                    new AppInviteInvitation.IntentBuilder(
                            activity.getString(R.string.google_invite_dlg_title))
                            .setMessage(activity.getString(R.string.google_invite_dlg_msg))
                            .setDeepLink(Uri.parse("ru.pelraro.mailapp.SplashScreenActivity://login"))
                            .setCustomImage(Uri.parse(activity.getString(R.string.google_invite_logo_url)))
                            .setGoogleAnalyticsTrackingId(activity.getString(R.string.ga_trackingId))
                            .build(),
                    RequestCode.GOOGLE_SHARE.id());

        }
    }

    /**
     * Starts the add-account flow for an OAuth Google account.
     */
    public static class AddGoogleAccountAction extends BaseAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            addGoogleAccount(activity);
        }

        private void addGoogleAccount(FragmentActivity activity) {
            Bundle bundle = new Bundle();
            Set<String> free = PlateShownChecker.getFreeGoogleAccounts(activity);
            // Only a single free Google account is prefilled; with zero or several no login is put
            // in the bundle, while the OAUTH type and GOOGLE service are always set.
            if (free.size() == 1) {
                bundle.putString("add_account_login", free.iterator().next());
            }
            bundle.putString("mailru_accountType", Authenticator.Type.OAUTH.toString());
            bundle.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.GOOGLE.getService());
            ((MailApplication) activity.getApplicationContext()).getAccountManagerWrapper()
                    .addAccount("com.my.mail", "ru.pelraro", null, bundle, activity, null, null);
        }
    }

    /**
     * Opens the Play Store testing page for this app's own package name in a custom tab.
     */
    public static class TestingUrlAction extends BaseAction {

        @Override
        public void execute(FragmentActivity activity, Plate plate) {
            super.execute(activity, plate);
            openTestingUrl(activity);
        }

        private void openTestingUrl(FragmentActivity context) {
            CustomTabsLauncher.create("https://play.google.com/apps/testing/" + context.getPackageName()).launch(context);
        }
    }

    /**
     * Requests one runtime permission fixed at construction; unlike the BaseAction subclasses it
     * ignores the plate.
     */
    public static class PermissionAction extends PlateAction {

        private final Permission permission;

        public PermissionAction(Permission permission) {
            this.permission = permission;
        }

        @Override
        public void execute(FragmentActivity context, Plate plate) {
            new MailsFragment.PermissionRequester(context).requestPermission(permission, 0);
        }
    }

    /**
     * Runs the button at a fixed index in the plate's custom info.
     */
    public static class PlateButtonAction extends PlateAction {

        /**
         * Zero-based index into CustomPlateInfo.getButtons(); it must not be negative, since
         * findButton checks only the upper bound.
         */
        private int buttonIndex;

        public PlateButtonAction(int index) {
            this.buttonIndex = index;
        }

        @Override
        public void execute(FragmentActivity context, Plate plate) {
            // Missing custom info or an index past the end makes this call a silent no-op.
            CustomPlateInfo.Button button = findButton(plate);
            if (button != null) {
                PlateLauncher go = new PlateLauncher(context, plate, button, plate.shouldAppendGetParams());
                // Without statistics the launch happens at once and the result goes to
                // ShowCallback. With statistics it is deferred: the tracker's open reports them,
                // its completion queues an advertising sync, and only when that sync completes
                // does PlateLauncher.launch run, now with a MakeRequestCallback.
                if (plate.getStatistics().isEmpty()) {
                    go.setCallback(new ShowCallback(context));
                    go.launch();
                } else {
                    // The callback and both listeners hold only the application context; the
                    // PlateLauncher they carry still holds the activity until launch runs.
                    go.setCallback(new MakeRequestCallback(context.getApplicationContext()));
                    ((AdsTracker) CommonDataManager.from(context).getAdsManager().tracker(plate.getStatistics())
                            .withCompleteListener(new RequestCompleteListener(context.getApplicationContext(), go)))
                            .open();
                }
            }
        }

        /**
         * Returns null instead of throwing for missing CustomPlateInfo or an index at or above the
         * button count; with two buttons, index 2 gives null.
         */
        private CustomPlateInfo.Button findButton(Plate plate) {
            CustomPlateInfo customPlateInfo = plate.getCustomPlateInfo();
            return customPlateInfo == null || customPlateInfo.getButtons().size() <= buttonIndex
                    ? null : customPlateInfo.getButtons().get(buttonIndex);
        }

        /**
         * Decides how one button is carried out and hands intents and resolved URLs to its
         * PlateCallback; a callback must be set before launch, which otherwise does nothing.
         */
        private static class PlateLauncher {

            /**
             * activity is handed to payload actions; context is the application context used for
             * resolvers, the intent query and error reporting.
             */
            @NonNull
            private final FragmentActivity activity;
            @NonNull
            private final Context context;
            @NonNull
            private final CustomPlateInfo.Button button;
            @NonNull
            private final Plate plate;
            /**
             * When true, tracking query parameters are merged into both the intent data URI and
             * the button URL.
             */
            private final boolean appendParams;
            @Nullable
            private PlateCallback callback;

            PlateLauncher(@NonNull FragmentActivity activity, @NonNull Plate plate,
                          @NonNull CustomPlateInfo.Button button, boolean appendParams) {
                this.activity = activity;
                this.plate = plate;
                this.button = button;
                this.appendParams = appendParams;
                context = activity.getApplicationContext();
            }

            void setCallback(@Nullable PlateCallback callback) {
                this.callback = callback;
            }

            /**
             * Priority is fixed: the intent built from the payload's IntentInfo, else the
             * payload's own action, else the button URL sent through ResolverProvider with its
             * result delivered on the main-thread executor. A payload that has both IntentInfo and
             * a URL launches only the intent.
             */
            void launch() {
                Intent intent = buildIntent();
                if (callback == null) {
                    return;
                } else if (intent != null) {
                    launchIntent(intent);
                } else if (hasAction()) {
                    getAction().execute(plate, activity);
                } else {
                    Locator.from(context).locate(ResolverProvider.class)
                            .resolve(buildUrl())
                            .observe(MainThreadProvider.getExecutor(), new ResultCallback2(callback));
                }
            }

            /**
             * An intent that no installed activity handles is not launched; it is reported to
             * DbIntegrityReporter under "plate_intent" with its toString.
             */
            private void launchIntent(Intent intent) {
                if (callback == null || !canResolve(intent)) {
                    DbIntegrityReporter.from(context, "plate_intent")
                            .report("Wrong plate intent", ErrorInfo.of(intent.toString()));
                } else {
                    callback.onIntentResolved(intent);
                }
            }

            /**
             * The resolver's default is an empty list, which counts the same as no matching
             * activity.
             */
            private boolean canResolve(Intent intent) {
                return !SafeIntentResolver.from(context)
                        .queryIntentActivities(intent, 0)
                        .withDefault(Collections.<ResolveInfo>emptyList())
                        .get()
                        .isEmpty();
            }

            private boolean hasAction() {
                return getAction() != null;
            }

            /**
             * May return null, and hasAction relies on that to fall through to URL resolution.
             */
            private CustomPlateButtonAction getAction() {
                return button.getPayload().getAction();
            }

            /**
             * The button URL as sent to the resolver, with tracking parameters merged in when
             * appendParams is set.
             */
            private String buildUrl() {
                Uri uri = Uri.parse(button.getPayload().getUrl());
                return (appendParams ? appendTrackingParams(uri, context) : uri).toString();
            }

            /**
             * Returns null when the payload has no IntentInfo. Otherwise the action is always set,
             * and data, category, type and component are each added only when their string is
             * non-empty; extras are copied as string values.
             */
            private Intent buildIntent() {
                Intent intent = null;
                CustomPlateInfo.ButtonPayload.IntentInfo info = button.getPayload().getIntentInfo();
                if (info != null) {
                    intent = new Intent(info.getAction());
                    if (!TextUtils.isEmpty(info.getUri())) {
                        Uri uri = Uri.parse(info.getUri());
                        intent.setData(appendParams ? appendTrackingParams(uri, context) : uri);
                    }
                    if (!TextUtils.isEmpty(info.getCategory())) {
                        intent.addCategory(info.getCategory());
                    }
                    if (!TextUtils.isEmpty(info.getType())) {
                        intent.setType(info.getType());
                    }
                    if (!TextUtils.isEmpty(info.getComponentClassName())) {
                        // A class name without a package is resolved against com.my.mail; a
                        // package without a class name sets no component at all.
                        String componentPackage = TextUtils.isEmpty(info.getComponentPackage())
                                ? "com.my.mail" : info.getComponentPackage();
                        intent.setComponent(new ComponentName(componentPackage, info.getComponentClassName()));
                    }
                    if (info.getExtras().size() > 0) {
                        for (Map.Entry<String, String> entry : info.getExtras().entrySet()) {
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                    }
                }
                return intent;
            }

            /**
             * Collects the platform-specific query parameters from RbHostProvider into an empty
             * builder, then merges them into the given URI with UriUtils.mergeQueryParams.
             */
            private Uri appendTrackingParams(Uri uri, Context context) {
                Uri.Builder builder = new Uri.Builder();
                new RbHostProvider(context, "track_adv", new DefaultParamsPolicy(false, false, true))
                        .getPlatformSpecificParams(builder);
                return UriUtils.mergeQueryParams(uri, builder.build());
            }
        }

        /**
         * First stage of the deferred launch: fires when the ad tracker command completes, without
         * looking at its result, and queues the advertising sync.
         */
        private static class RequestCompleteListener implements CommandCompleteListener {

            private final Context context;
            private final PlateLauncher go;

            public RequestCompleteListener(Context context, PlateLauncher go) {
                this.context = context;
                this.go = go;
            }

            @Override
            public void onCommandComplete(Command command) {
                CommonDataManager.from(context).submitRequest(new SyncAdvertisingCommand(context), new SubmitCompleteListener(go));
            }

            /**
             * Second stage: runs the launch once the sync command completes, again without
             * checking the command.
             */
            private static class SubmitCompleteListener implements CommandCompleteListener {

                private final PlateLauncher go;

                public SubmitCompleteListener(PlateLauncher go) {
                    this.go = go;
                }

                @Override
                public void onCommandComplete(Command command) {
                    go.launch();
                }
            }
        }
    }

    /**
     * Marks the app as rated before opening its store page; SettingsRuleProvider's rule requires
     * isAppRated to be false.
     */
    public static class PlayMarketAction extends BaseAction {

        @Override
        public void execute(FragmentActivity context, Plate plate) {
            super.execute(context, plate);
            BaseSettingsActivity.markAppRated(context);
            // The package opened comes from a string resource, not from getPackageName.
            String packageName = context.getString(R.string.package_name);
            Intent intent = new PlayMarketIntentCreator(context).createIntentFromPackage(packageName);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing; AdsTrackerAction builds on it.
     */
    public static class EmptyAction extends PlateAction {

        @Override
        public void execute(FragmentActivity context, Plate plate) {
        }
    }

    /**
     * Same empty behaviour as EmptyAction, as a separate type.
     */
    public static class NoOpAction extends PlateAction {

        @Override
        public void execute(FragmentActivity context, Plate plate) {
        }
    }

    /**
     * Closes the ad tracker for the plate's statistics and asks it to sync, without starting any
     * screen.
     */
    public static class AdsTrackerAction extends EmptyAction {

        @Override
        public void execute(FragmentActivity context, Plate plate) {
            super.execute(context, plate);
            CommonDataManager.from(context).getAdsManager().tracker(plate.getStatistics()).close().requestSync();
        }
    }

    /**
     * Base of most actions: its empty execute is what their super calls reach, so behaviour added
     * here runs first in every one of them.
     */
    abstract static class BaseAction extends PlateAction {

        @Override
        public void execute(FragmentActivity context, Plate plate) {
        }
    }
}
