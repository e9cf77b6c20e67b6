package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.ArbitrableCommand;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadUsedDomainsCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.server.MailboxProfileSyncCmd;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.BaseSqliteOpenHelper;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import com.j256.ormlite.table.DatabaseTableConfig;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetchSignals;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.util.ContactShortcutUpdater;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.LifecycleHandler;

/**
 * The common part of the data manager: the current account and folder, the in-memory mail cache,
 * the start-up initialization, the resource observers, command submission and the background
 * prefetcher. The mail operations themselves are DefaultDataManagerImpl's.
 */
@LogConfig(logLevel = Level.D, logTag = "CommonDataManager")
public abstract class CommonDataManager implements DataManager, LifecycleHandler.BackgroundForegroundListener {

    private static final Log LOG = Log.getLog(CommonDataManager.class);

    /**
     * The default preferences key of the login that was active last.
     */
    private static final String PREF_CURRENT_LOGIN = "cur_account_login";

    /**
     * How long awaitInitialized waits for the start-up commands.
     */
    private static final long INITIALIZATION_TIMEOUT_SECONDS = 30;

    private final Application mApplication;
    private volatile BaseMailboxContext mMailboxContext;
    private final DoubledObjectCache mOriginalCache;
    private final MailCache mCache;
    private final MailboxAccessChecker mAccessChecker;
    private final PushFilterEditor mPushFilterEditor;
    private final Prefetcher mPrefetcher;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<ResourceObserver> mObservers = new CopyOnWriteArraySet<>();
    private final Set<ContextChangedListener> mContextChangedListeners = new CopyOnWriteArraySet<>();
    /** The logins of the accounts signed in whose profiles are being stored. */
    private final Set<String> mStoring = new CopyOnWriteArraySet<>();
    private final List<ObservableCallbackAdapter<Object>> mInitializedObservers = new CopyOnWriteArrayList<>();
    private final CountDownLatch mInitializedLatch = new CountDownLatch(1);
    private volatile boolean mInitialized;
    private volatile boolean mAllAccountsInAccountManager = true;
    private volatile Set<String> mUsedDomains;

    protected CommonDataManager(Application application, @Nullable String login) {
        mApplication = application;
        mMailboxContext = new BaseMailboxContext(TextUtils.isEmpty(login) ? null : new MailboxProfile(login));
        mCache = new MailCache();
        scopeCacheTo(mMailboxContext.getProfile());
        mOriginalCache = new DoubledObjectCache(mCache);
        installObjectCache();
        mOriginalCache.addListener(new CacheChangeNotifier());
        mAccessChecker = new MailboxAccessChecker(application, mMailboxContext, this);
        mPushFilterEditor = new PushFilterEditor(application, this);
        mPrefetcher = new Prefetcher(application, this, BatteryStateReceiver.getBatteryState(application),
                NetworkStateReceiver.getNetworkState(application, null),
                ConnectionClassManagerWrapper.getCurrentBandwidthQuality(), RequestArbiter.from(application));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        });
    }

    public static CommonDataManager from(Context context) {
        return Locator.from(context).locate(CommonDataManager.class);
    }

    public PrefetchSignals getPrefetchSignals() {
        return mPrefetcher;
    }

    /**
     * Reschedules the local polling for new mail with the period the configuration gives.
     */
    public abstract void updateLocalPushPollingPeriod(@NonNull Configuration config);

    /**
     * The login that was active when the app last ran, or null.
     */
    @Nullable
    public static String getLastActiveProfileLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CURRENT_LOGIN, null);
    }

    /**
     * The DAOs read and write every entity through the original cache, which keeps the mail cache
     * filled.
     */
    private void installObjectCache() {
        BaseSqliteOpenHelper helper = MailContentProvider.getDataBaseHelper(mApplication, MailContentProvider.AUTHORITY);
        for (Class<?> clazz : SqliteHelper.getEntities()) {
            try {
                helper.getDao(clazz).setObjectCache(mOriginalCache);
            } catch (SQLException e) {
                LOG.w("No dao for " + clazz.getSimpleName(), e);
            }
        }
    }

    private void initialize() {
        final LoadUsedDomainsCommand loadDomains = new LoadUsedDomainsCommand(mApplication);
        submitRequest(loadDomains, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command completedCommand) {
                mUsedDomains = loadDomains.getResult();
            }
        });
        final Command<?, Object> command = createInitializationCommand();
        CommandFuture<Object> future = command.execute(RequestArbiter.from(mApplication));
        future.observe(MainThreadProvider.getMainThread(), new CommandCompleteCallback<Object>() {
            @Override
            public void onComplete() {
                mAllAccountsInAccountManager = ((DataManagerInitializationCommand) command).getAllAccountsInAccountManager();
                MailboxProfile profile = mMailboxContext.getProfile();
                // The stored login may belong to an account that is gone since.
                if (profile != null && getAccount(profile.getLogin()) == null) {
                    setAccount(null);
                } else if (profile != null) {
                    requestSettingsSync();
                }
                // the stored accounts' profiles shared with trusted apps (at most once a week)
                submitRequest(new MailboxProfileSyncCmd(mApplication));
                mInitialized = true;
                mInitializedLatch.countDown();
                for (ObservableCallbackAdapter<Object> observer : mInitializedObservers) {
                    observer.onDone(null);
                }
                mInitializedObservers.clear();
                notifyResourceChanged(MailboxProfile.getContentUri());
            }

            @Override
            public void onError(Exception e) {
                LOG.w("Initialization command " + command + " failed", e);
                onComplete();
            }
        });
    }

    /**
     * Refreshes the stored profile of the last active account, puts every stored account into the
     * cache and checks that each is also in the system account store.
     */
    protected Command<?, Object> createInitializationCommand() {
        MailboxProfile profile = mMailboxContext.getProfile();
        Collection<MailboxProfile> profiles = profile == null
                ? Collections.<MailboxProfile>emptyList() : Collections.singletonList(profile);
        // A composite command; DefaultDataManagerImpl wraps it in another one.
        return (Command) new InitializationCommand(new RefreshAccounts(mApplication, profiles), new LoadAccountsInMailCacheCmd(mApplication));
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public boolean awaitInitialized() {
        try {
            return mInitializedLatch.await(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void addInitializedListener(final Runnable listener) {
        addInitializedObserver(new ObservableCallbackAdapter<Object>() {
            @Override
            public void onDone(Object result) {
                listener.run();
            }
        });
    }

    @Override
    public void addInitializedObserver(ObservableCallbackAdapter<Object> listener) {
        if (mInitialized) {
            listener.onDone(null);
        } else {
            mInitializedObservers.add(listener);
        }
    }

    /**
     * False when some stored account could not be added back to the system account store.
     */
    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    @Override
    public Application getApplicationContext() {
        return mApplication;
    }

    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * The context object itself, which setFolderId changes in place.
     */
    protected BaseMailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    @Nullable
    public String getActiveLogin() {
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    @Override
    public void setFolderId(long folderId) {
        if (mMailboxContext.getFolderId() != folderId) {
            mMailboxContext.setFolder(folderId);
            notifyContextChanged();
            mPrefetcher.onFolderChanged(mMailboxContext, folderId);
        }
    }

    /**
     * Falls back to the inbox when the current folder is no longer among the account's folders.
     */
    protected void ensureExistingFolderSelected() {
        long folderId = getCurrentFolderId();
        if (folderId >= 0 && mCache.getFoldersCache().getForCurrentAccount(folderId) == null
                && !mCache.getFoldersCache().getAll().isEmpty()) {
            setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        }
    }

    @Override
    public void setAccount(@Nullable MailboxProfile profile) {
        MailboxProfile current = mMailboxContext.getProfile();
        if (profile == null ? current == null : profile.equals(current)) {
            return;
        }
        // A new context, so the commands still running keep the context they started with.
        mMailboxContext = new BaseMailboxContext(profile);
        mAccessChecker.setMailboxContext(mMailboxContext);
        scopeCacheTo(profile);
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit()
                .putString(PREF_CURRENT_LOGIN, profile == null ? null : profile.getLogin())
                .apply();
        if (profile != null) {
            profile.setActiveSessionGlobally(mApplication);
            notifyProfileChanged(profile);
            mPrefetcher.onBecameActive(mMailboxContext);
        }
        notifyContextChanged();
        notifyResourceChanged(MailboxProfile.getContentUri());
    }

    /**
     * An account that has just signed in becomes the current one. A profile not known yet, with
     * the sign-in kind and transport of its system account, is stored in the accounts table and
     * loaded into the cache as the start-up does for the last active account; the observers of
     * the accounts hear of it once it is stored.
     */
    public void onAccountSignedIn(Account account) {
        MailboxProfile profile = getAccount(account.name);
        if (profile == null) {
            profile = BaseMailboxContext.from(account, mApplication).getProfile();
            // cached at once: the screens opened now (the mail list, the compose screen) read it
            mCache.getAccountsCache().put(profile.getLogin(), profile);
            final String login = profile.getLogin();
            mStoring.add(login);
            submitRequest(new InitializationCommand(new RefreshAccounts(mApplication, Collections.singletonList(profile)),
                    new LoadAccountsInMailCacheCmd(mApplication)), new CommandCompleteListener() {
                @Override
                public void onCommandComplete(Command completedCommand) {
                    mStoring.remove(login);
                    notifyResourceChanged(MailboxProfile.getContentUri());
                    // the new account's profile too, once it is stored
                    submitRequest(new MailboxProfileSyncCmd(mApplication));
                }
            });
        }
        setAccount(profile);
        // the account's settings (its threads and other helpers, meta-threads, user data) as the server holds them
        requestSettingsSync();
    }

    /**
     * Whether the profile of an account just signed in is still being stored: its mail is synced
     * once it is (the observers of the accounts hear of it).
     */
    public boolean isStoring(String login) {
        return mStoring.contains(login);
    }

    /**
     * The folders and filters that the cache gives without a login are those of the account.
     */
    private void scopeCacheTo(@Nullable MailboxProfile profile) {
        String login = profile == null ? null : profile.getLogin();
        mCache.getFoldersCache().setAccountName(login);
        mCache.getFiltersCache().setAccountName(login);
    }

    @Override
    public void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException {
        new AuthAccess(mApplication, new BaseMailboxContext(profile)).checkAccess();
        setAccount(profile);
    }

    /**
     * Called when another account becomes the current one.
     */
    protected void notifyProfileChanged(MailboxProfile profile) {
        LOG.d("Profile changed to " + profile);
    }

    @Override
    public MailboxProfile getAccount(String login) {
        return mCache.getAccountsCache().get(login);
    }

    /**
     * The cached account with this login, or a new profile for it when none is cached.
     */
    public MailboxProfile extractProfile(String login) {
        MailboxProfile profile = getAccount(login);
        return profile != null ? profile : new MailboxProfile(login);
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        List<MailboxProfile> accounts = new ArrayList<>(mCache.getAccountsCache().getAll());
        Collections.sort(accounts);
        return accounts;
    }

    /**
     * Whether one of the accounts signed in with the service's own sign-in.
     */
    public boolean hasMyComAccount(Context context) {
        for (MailboxProfile profile : getAccounts()) {
            if (profile.getType() == Authenticator.Type.DEFAULT && profile.isValid(Authenticator.getAccountStore(context))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mail domains that the app knows by name, from its bundled list; null until loaded.
     */
    @Nullable
    public Set<String> getDomains() {
        return mUsedDomains;
    }

    /**
     * Unread mail of every account, in the folders that count toward the unread counter.
     */
    public int getAccountsUnreadCount() {
        int count = 0;
        for (MailboxProfile profile : getAccounts()) {
            count += getAccountUnreadCount(profile.getLogin());
        }
        return count;
    }

    public int getAccountUnreadCount(String login) {
        int count = 0;
        for (MailBoxFolder folder : mCache.getFoldersCache().getAll(login)) {
            if (!MailBoxFolder.isTrash(folder) && !MailBoxFolder.isSpam(folder) && !MailBoxFolder.isAllMail(folder)) {
                count += folder.getUnreadMessagesCount();
            }
        }
        return count;
    }

    @Override
    public <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... params) {
        return new BaseMailboxContext(getAccount(login)).isFeatureSupported(feature, params);
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        return mMailboxContext.isFeatureSupported(feature, params);
    }

    /**
     * The archive action is offered in every folder but the archive itself and the folders whose
     * mail is not archived: trash, spam, drafts, outbox and the virtual folders.
     */
    public boolean showArchiveActionInCurrentFolder() {
        long folderId = getCurrentFolderId();
        return !MailBoxFolder.isAllMail(folderId) && !MailBoxFolder.isTrash(folderId) && !MailBoxFolder.isSpam(folderId)
                && !MailBoxFolder.isOutbox(folderId) && !MailBoxFolder.isDraft(folderId) && !MailBoxFolder.isVirtual(folderId);
    }

    @Override
    public void refreshFolders() {
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile != null) {
            requestUrgentSync("com.my.mailbox.content");
        }
    }

    @Override
    public PushFilterEditor getPushFilterEditor() {
        return mPushFilterEditor;
    }

    public MailCache getCache() {
        return mCache;
    }

    /**
     * The object cache that the database reads go through, under the indexed caches of getCache.
     */
    public DoubledObjectCache getOriginalCache() {
        return mOriginalCache;
    }

    public void clearCache() {
        mOriginalCache.clearAll();
    }

    protected MailboxAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    public void checkPinAccess() throws AccessibilityException {
        mAccessChecker.checkPinAccess();
    }

    public void checkAuthAccessOrThrow() throws AccessibilityException {
        mAccessChecker.checkAuthorizedAccess();
    }

    public void checkPermissionsAccess(Permission... permissions) throws AccessibilityException {
        mAccessChecker.checkPermissions(permissions);
    }

    /**
     * Lets the in-app browser use the current account's session.
     */
    public void setUpSessionInBrowser() {
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile != null) {
            profile.setUpSessionInBrowser(mApplication);
        }
    }

    public CommandFuture submitRequest(Command<?, ?> command) {
        return submitRequest(command, null);
    }

    /**
     * Runs the command through the request arbiter; the listener hears of its end on the main
     * thread, whether it completed, failed or was cancelled.
     */
    public CommandFuture submitRequest(final Command<?, ?> command, @Nullable final CommandCompleteListener listener) {
        CommandFuture future = command.execute(RequestArbiter.from(mApplication));
        future.observe(MainThreadProvider.getMainThread(), new CommandCompleteCallback<Object>() {
            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }

            @Override
            public void onError(Exception e) {
                // e.g. the arbiter is stopped while an account logs out
                LOG.w("Command " + command + " failed", e);
                onComplete();
            }
        });
        return future;
    }

    /**
     * As submitRequest, with each command of the arbitrable one reported to the callback as it
     * ends.
     */
    public CommandFuture submitRequest(ArbitrableCommand command, @Nullable CommandCompleteListener listener,
                                            SingleCommandCallback singleCommandCallback) {
        command.setCallbacks(MainThreadProvider.getMainThread(), singleCommandCallback);
        return submitRequest(command, listener);
    }

    /**
     * Cancels the queued and running commands of the request arbiter.
     */
    protected void cancelRequests() {
        RequestArbiter.from(mApplication).cancelAll();
    }

    /**
     * Logout work runs on its own executor, outside the request arbiter that it stops.
     */
    protected CommandContext getLogoutExecutorSelector() {
        return LOGOUT_EXECUTOR_SELECTOR;
    }

    private static final CommandContext LOGOUT_EXECUTOR_SELECTOR = new ru.pelraro.mailbox.arbiter.LogoutExecutorSelector();

    /**
     * Tells the observers of the mail content which tables changed when the objects the DAOs
     * cache were put, read again or removed: once per table for the changes made until the main
     * thread hears of them. The accounts are told of by the data manager itself.
     */
    private class CacheChangeNotifier implements DoubledObjectCache.ChangeListener, Runnable {

        private final Set<String> mChangedTables = new LinkedHashSet<>();

        @Override
        public void onCacheChanged(Set<Class<?>> changedClasses) {
            boolean post;
            synchronized (mChangedTables) {
                post = mChangedTables.isEmpty();
                for (Class<?> clazz : changedClasses) {
                    if (clazz != MailboxProfile.class) {
                        mChangedTables.add(DatabaseTableConfig.extractTableName(clazz));
                    }
                }
                post &= !mChangedTables.isEmpty();
            }
            if (post) {
                mMainHandler.post(this);
            }
        }

        @Override
        public void run() {
            List<String> tables;
            synchronized (mChangedTables) {
                tables = new ArrayList<>(mChangedTables);
                mChangedTables.clear();
            }
            for (String table : tables) {
                notifyResourceChanged(Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + table));
            }
        }
    }

    public void registerObserver(ResourceObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(ResourceObserver observer) {
        mObservers.remove(observer);
    }

    public void unregisterAll() {
        mObservers.clear();
    }

    /**
     * Tells the observers of the uri's resource that it changed; on the calling thread, which is
     * the main one.
     */
    public void notifyResourceChanged(Uri uri) {
        LOG.v("Resource changed " + uri);
        for (ResourceObserver observer : mObservers) {
            if (observer.isObserving(uri)) {
                observer.onChanged();
            }
        }
    }

    /**
     * As notifyResourceChanged, from any thread: the observers hear of it on the main thread.
     */
    public void postResourceChanged(final Uri uri) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceChanged(uri);
            }
        });
    }

    /**
     * Tells the observers of the uri's resource that what they hold is no longer valid.
     */
    public void postResourceInvalidated(final Uri uri) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ResourceObserver observer : mObservers) {
                    if (observer.isObserving(uri)) {
                        observer.onInvalidated();
                    }
                }
            }
        });
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.remove(listener);
    }

    private void notifyContextChanged() {
        for (ContextChangedListener listener : mContextChangedListeners) {
            listener.onContextChanged(mMailboxContext);
        }
    }

    /**
     * Stops the prefetching of the account being logged out.
     */
    protected void onLogout(MailboxContext mailboxContext) {
        mPrefetcher.onLogout(mailboxContext);
    }

    protected void clearContactShortcuts() {
        new ContactShortcutUpdater(mApplication).update(Collections.<Contact>emptyList());
    }

    public void prefetchOnCheckNew(Long folderId) {
        mPrefetcher.onPullToRefresh(mMailboxContext);
    }

    public void prefetchMailContents(List<String> messageIds) {
        mPrefetcher.onMessagesOnScreen(mMailboxContext, messageIds);
    }

    public void onThreadLoaded(String threadId) {
        mPrefetcher.onThreadOpened(mMailboxContext, threadId);
    }

    @Override
    public void onForeground(Activity activity) {
        // With no account signed in there is nothing to prefetch.
        if (mMailboxContext.getProfile() != null) {
            mPrefetcher.onBecameActive(mMailboxContext);
        }
    }

    @Override
    public void onBackground(Activity activity) {
        mPrefetcher.onCancel(mMailboxContext);
    }

    /**
     * A start-up command that knows whether every stored account is in the system account store.
     */
    public interface DataManagerInitializationCommand {
        boolean getAllAccountsInAccountManager();
    }

    /**
     * Refreshes the accounts, then loads them into the cache.
     */
    private static class InitializationCommand extends CompositeCommand implements DataManagerInitializationCommand {

        private final RefreshAccounts mRefreshAccounts;

        InitializationCommand(RefreshAccounts refreshAccounts, Command<?, ?> loadAccounts) {
            mRefreshAccounts = refreshAccounts;
            addCommand(refreshAccounts);
            addCommand(loadAccounts);
        }

        @Override
        public boolean getAllAccountsInAccountManager() {
            return mRefreshAccounts.getAllAccountsInAccountManager();
        }
    }
}
