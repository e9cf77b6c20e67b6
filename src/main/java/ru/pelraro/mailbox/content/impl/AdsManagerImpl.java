/*
 * Supplies advertising trackers, screen-visit bookkeeping and ad loaders built on the shared data
 * manager. All trackers made by one manager share a single-thread executor and one executor
 * selector, so their tracking commands run one at a time in submission order. RefreshAds first
 * loads ad parameters and cached ads from the database, then requests fresh ads from the server.
 * It forwards acceptable results only to the single-command callback registered through the
 * builder. AdsLinkTrackerImpl resolves a tracking link in the background and opens the resolved
 * link or, failing that, a store page for a fallback package.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.QualityCallableSelector;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.arbiter.NamedThreadFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.NewAdvertisingChunkCommand;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.OpenLinkCommand;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.AdsServerResponse;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsLinkTracker;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

public class AdsManagerImpl implements AdsManager {

    /**
     * Preferences file handed to each Screen, which uses it to record visits and decide whether
     * ads may be shown.
     */
    private static final String SHARED_PREFERENCES_NAME = "ads_manager_shared";
    /**
     * Milliseconds, since it is compared with differences of System.currentTimeMillis values:
     * 3,600,000 ms is one hour.
     */
    private static final int ADVERTISING_CACHE_EXPIRED_TIMEOUT = 3600000;
    private final CommonDataManager mDataManager;
    private final ExecutorService mTrackerExecutor;
    private final CommandContext mExecutorSelector;

    public AdsManagerImpl(DefaultDataManagerImpl manager) {
        mDataManager = manager;
        // One worker thread shared by every tracker this manager creates; submitted tasks queue
        // and run in order.
        mTrackerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("AdsTracker"));
        // Wraps the app's request arbiter so group commands get a fresh CommandGroupExecutor while
        // single commands still go through the arbiter.
        mExecutorSelector = new AdsTrackerExecutorSelector(RequestArbiter.from(getAppContext()));
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location) {
        return new AdsTrackerImpl(getAppContext(), mDataManager, location, mTrackerExecutor, mExecutorSelector);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> tracker(List<AdsStatistic> adsStatistics) {
        return new AdsTrackerStat(getAppContext(), mDataManager, mTrackerExecutor, mExecutorSelector, adsStatistics);
    }

    @Override
    public AdsLinkTracker tracker(String link) {
        return new AdsLinkTrackerImpl(getAppContext(), link, mTrackerExecutor, mExecutorSelector);
    }

    @Override
    public void visitScreen(Screen screen) {
        // The manager only supplies the preferences file; the Screen decides what it stores there.
        screen.visited(getAdsSharedPreferences());
    }

    @Override
    public boolean shouldShowAds(Screen screen, BannersContent content) {
        return screen.shouldShow(getAdsSharedPreferences(), content);
    }

    private SharedPreferences getAdsSharedPreferences() {
        return getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected Context getAppContext() {
        return mDataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<AdvertisingContent<?>>, ?> getFromCache(AdvertisingContentInfo params) throws AccessibilityException {
        // Anonymous loader whose loadInternal returns a new empty list, so reading ads from the
        // cache yields no entries here.
        return new BaseEntityManager.FromCacheLoader<AdvertisingContentInfo, AdvertisingContent<?>, BaseEntityManager.FromCacheLoader<AdvertisingContentInfo, AdvertisingContent<?>, ?>>(getAppContext(), mDataManager, params) {

            @Override
            protected List<AdvertisingContent<?>> loadInternal() {
                return new ArrayList<>();
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(AdvertisingContentInfo params) {
        return new RefreshAds(getAppContext(), mDataManager, params);
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(AdvertisingContentInfo params, int skip) {
        // Paging is not offered for ads; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * CommandContext handed to tracker commands, combining a per-call group executor with the
     * arbiter's single-command executors.
     */
    private static class AdsTrackerExecutorSelector implements CommandContext {

        private CommandContext mBaseSelector;

        private AdsTrackerExecutorSelector(CommandContext baseSelector) {
            mBaseSelector = baseSelector;
        }

        @Override
        public CommandExecutor getCommandGroupExecutor() {
            // A new executor is created on each call, so group commands from separate tracker
            // tasks do not share one instance.
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String login) {
            return mBaseSelector.getSingleCommandExecutor(login);
        }
    }

    private static class AdsLinkTrackerImpl implements AdsLinkTracker {

        private final Context mContext;
        private final String mTrackingLink;
        private final ExecutorService mTrackerExecutor;
        private final CommandContext mExecutorSelector;

        public AdsLinkTrackerImpl(Context context, String link, ExecutorService trackerExecutor, CommandContext executorSelector) {
            mContext = context;
            mTrackingLink = link;
            mTrackerExecutor = trackerExecutor;
            mExecutorSelector = executorSelector;
        }

        @Override
        public AdsLinkTracker open(final String fallbackPackage) {
            OpenLinkCommand linkCmd = new OpenLinkCommand(mContext, mTrackingLink);
            mTrackerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    linkCmd.execute(mExecutorSelector).observe(MainThreadProvider.getInstance(), new CommandCompleteCallback<Object>() {
                        @Override
                        public void onComplete() {
                            onCommandComplete(linkCmd, fallbackPackage);
                        }
                    });
                }
            });
            return this;
        }

        private void onCommandComplete(OpenLinkCommand linkCmd, String fallbackPackage) {
            // Success needs both an OK status and non-null data; an OK status with null data still
            // falls through to the fallback package.
            CommandStatus result = (CommandStatus) linkCmd.getResult();
            if (CommandStatusUtils.statusOK(result)) {
                String resolvedLink = (String) result.getData();
                if (resolvedLink != null) {
                    onBannerTrackingRedirectSuccess(resolvedLink);
                    return;
                }
            }
            onBannerTrackingRedirectFailed(fallbackPackage);
        }

        private void onBannerTrackingRedirectSuccess(String resolvedLink) {
            // Opens the resolved link through an intent built by PlayMarketIntentCreator.
            startIntent(new PlayMarketIntentCreator(mContext).createIntentFromUri(resolvedLink));
        }

        @Analytics
        private void onBannerTrackingRedirectFailed(String fallbackPackage) {
            // On failure, this opens the fallback package's store intent and reports a
            // MessageList_Banner_Error event with Error=TrackingRedirectFailed, unless the context
            // is AnalyticsExempt.
            startIntent(new PlayMarketIntentCreator(mContext).createIntentFromPackage(fallbackPackage));
            Context appContext = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Error", String.valueOf("TrackingRedirectFailed"));
            if (!(appContext instanceof AnalyticsExempt)) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(appContext);
                tracker.track("MessageList_Banner_Error", params);
            }
        }

        private void startIntent(Intent intent) {
            SafeIntentResolver resolver = SafeIntentResolver.from(mContext);
            // The activity is started only when at least one activity is reported for the intent;
            // an intent that resolves to nothing is dropped instead of reaching startActivity.
            if (!((List) resolver.queryIntentActivities(intent, 0).orElse(new ArrayList<>()).get()).isEmpty()) {
                mContext.startActivity(intent);
            }
        }

        protected Context getContext() {
            return mContext;
        }
    }

    /**
     * Refresh loader in which limit and requestInitiator ignore their arguments, countOf is 0 and
     * the initiator is always MANUAL.
     */
    private static class RefreshAds extends ActionBuilderImpl<RefreshAds>
            implements EntityManager.EntityLoader<Void, RefreshAds> {

        private final CommonDataManager mDataManager;
        private final AdvertisingContentInfo mParams;
        /**
         * Runs the parameter and local-ad request first, then the server request; both are
         * submitted to the data manager and their results are handled in the listeners.
         */
        private final Callable<Void> mLoadInternalAction = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                loadAdsParameters();
                loadServerAds();
                return null;
            }
        };

        public RefreshAds(Context context, CommonDataManager manager, AdvertisingContentInfo params) {
            super(context, manager);
            mParams = params;
            mDataManager = manager;
        }

        @Override
        public RefreshAds limit(int limit) {
            return this;
        }

        @Override
        public RefreshAds requestInitiator(RequestInitiator initiator) {
            return this;
        }

        @Override
        public Void load() throws AccessibilityException {
            // When ads are disabled in settings, nothing is requested and null is returned.
            // Otherwise the refresh action is registered with QualityCallableSelector only for
            // ConnectionQuality.GOOD.
            if (isAdvertisingEnabled()) {
                new QualityCallableSelector.Builder<Void>(getContext())
                        .putCallable(ConnectionQuality.GOOD, mLoadInternalAction)
                        .build()
                        .select();
            }
            return null;
        }

        @Override
        public int countOf() throws AccessibilityException {
            return 0;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return RequestInitiator.MANUAL;
        }

        private void loadAdsParameters() {
            mDataManager.submitRequest(new GetAdsParametersCommand(getContext()), new CommandCompleteListener() {
                @Override
                public void onCommandComplete(Command cmd) {
                    // Cached ads are read only while parameters exist and the last refresh is
                    // within the hour. For example, a lastRefresh 30 minutes ago gives 1,800,000
                    // ms, which is not over 3,600,000, so local ads load. Null parameters count as
                    // expired.
                    if (DatabaseCommand.statusOK(cmd.getResult())) {
                        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) cmd.getResult();
                        AdvertisingParameters parameters = (AdvertisingParameters) response.getItem();
                        if (!isAdvertisingCacheExpired(parameters)) {
                            loadLocalAds();
                        }
                    }
                }
            });
        }

        private void loadLocalAds() {
            mDataManager.submitRequest(createLocalCmd(), new CommandCompleteListener() {
                @Override
                public void onCommandComplete(Command cmd) {
                    // Posts the cached item only when the response holds an item and, for banners,
                    // the current folder allows ads.
                    if (DatabaseCommand.statusOK(cmd.getResult())
                            && isResultExists(cmd)){
                        AdvertisingContent result = getResultFromDbCommand(cmd);
                        if (isRefreshAllowed(result)) {
                            postContent(cmd, cmd.getResult());
                        }
                    }
                }
            });
        }

        private void loadServerAds() {
            mDataManager.submitRequest(createServerCmd(), new CommandCompleteListener() {
                @Override
                public void onCommandComplete(Command cmd) {
                    // Server content is posted only if the returned parameters are fresh, the
                    // folder allows it, and it is banners with foreground reload enabled.
                    // isForegroundUpdateAllowed is false for any other type, so non-banner server
                    // content is never posted. Posted content is wrapped in a new OK status
                    // carrying just that item.
                    if (CommandStatusUtils.statusOK(cmd.getResult())) {
                        AdsServerResponse response = getResultFromServerCommand(cmd);
                        // Only the first content is used. An empty collection posts nothing.
                        if (!response.getAdvertisingContents().iterator().hasNext()) {
                            return;
                        }
                        AdvertisingContent content = response.getAdvertisingContents().iterator().next();
                        if (!isAdvertisingCacheExpired(response.getParameters())
                                && isRefreshAllowed(content)
                                && isForegroundUpdateAllowed(content)) {
                            postContent(cmd, new CommandStatus.OK<>(content));
                        }

                    } else if (cmd.getResult() instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
                        postContent(cmd, cmd.getResult());
                    }
                }
            });
        }

        private <T> void postContent(Command<?, T> sourceCmd, T result) {
            // Without a single-command callback the result is dropped; the CommandCompleteListener
            // is not used on this path.
            SingleCommandCallback callback = getSingleCommandCallback();
            if (callback != null) {
                callback.onSingleComplete(sourceCmd, result);
            }
        }

        private <T> T getResultFromDbCommand(Command cmd) {
            return (T) ((AsyncDbHandler.CommonResponse)cmd.getResult()).getItem();
        }

        /**
         * A null response or a null item both mean nothing is cached.
         */
        private boolean isResultExists(Command cmd) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) cmd.getResult();
            return response != null && response.getItem() != null;
        }

        private <T> T getResultFromServerCommand(Command cmd) {
            return (T) ((CommandStatus.OK) cmd.getResult()).getData();
        }

        /**
         * Non-banner content passes; banners pass only when their settings allow the data
         * manager's current folder id.
         */
        private boolean isRefreshAllowed(AdvertisingContent content) {
            return content.getType() != Advertising.Type.BANNERS || isCurrentFolderAdsAllowed((BannersContent) content);
        }

        private boolean isForegroundUpdateAllowed(AdvertisingContent content) {
            return content.getType() == Advertising.Type.BANNERS
                    && ((BannersContent) content).getSettings().isForegroundReloadEnabled();
        }

        private boolean isCurrentFolderAdsAllowed(BannersContent content) {
            return content.getSettings().isFolderAllowed(mDataManager.getCurrentFolderId());
        }

        private boolean isAdvertisingCacheExpired(AdvertisingParameters parameters) {
            // Null parameters are treated as expired, which blocks posting of both local and
            // server ads.
            return parameters == null || isAdvertisingCacheExpired(parameters.getLastRefresh());
        }

        private boolean isAdvertisingCacheExpired(long lastRefresh) {
            long currentTime = System.currentTimeMillis();
            // The comparison is strictly greater, so exactly one hour since the refresh still
            // counts as fresh.
            return (currentTime - lastRefresh) > ADVERTISING_CACHE_EXPIRED_TIMEOUT;
        }

        private boolean isAdvertisingEnabled() {
            return BaseSettingsActivity.isAdsEnabled(getContext());
        }

        private Command<?, ?> createLocalCmd() {
            // The visitor picks the database select command that matches the params' concrete
            // type.
            return mParams.acceptVisitor(new SelectAdvertisingCommandVisitor(getContext()));
        }

        private Command<?, ?> createServerCmd() {
            return new NewAdvertisingChunkCommand(getContext(), mParams);
        }
    }

    /**
     * Base for trackers that send statistics; their commands go to the shared single-thread
     * executor with the ads executor selector.
     */
    public static abstract class AbstractAdsTrackerImpl<T extends AbstractAdsTrackerImpl<?>> extends ActionBuilderImpl<T>
        implements AdsTracker<T> {

        private final ExecutorService mTrackerExecutor;
        private final CommandContext mExecutorSelector;

        public AbstractAdsTrackerImpl(Context context, CommonDataManager manager,
                                      ExecutorService trackerExecutor, CommandContext executorSelector) {
            super(context, manager);
            mTrackerExecutor = trackerExecutor;
            mExecutorSelector = executorSelector;
        }

        @Override
        public T requestSync() {
            // Queued behind any earlier tracker commands on the same executor.
            executeTrackerCommand(new SyncAdvertisingCommand(getContext()));
            return thisImpl();
        }

        protected void executeTrackerCommand(final Command cmd) {
            mTrackerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The result of execute is not observed, so tracker commands are
                    // fire-and-forget.
                    cmd.execute(mExecutorSelector);
                }
            });
        }
    }
}
