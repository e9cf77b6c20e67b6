/*
 * Supplies the thread-list loaders for one folder: a cache loader that reads thread
 * representations from the in-memory cache, and refresh and get-more loaders that run a server
 * thread sync followed by a local database load. All three add the same pending folder access
 * check on the folder id. The two sync loaders share getTotalCount, which reruns the cache query
 * to size the list and adds slack when the folder reports more messages than the cached threads
 * cover. Each sync command creation also sends a Threads_Event analytics event tagged with the
 * request kind, unless the loader's context opts out.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadThreadRepresentations;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadsLoader")
class ThreadsLoader extends BaseEntityManager<MailThreadRepresentation, Long> {

    private static final ru.pelraro.util.log.Log LOG = ru.pelraro.util.log.Log.getLog(ThreadsLoader.class);

    /**
     * Application context from the data manager, used to build the sync and database commands
     * below.
     */
    private final Context mContext;

    ThreadsLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailThreadRepresentation>, ?> getFromCache(Long folderId) throws AccessibilityException {
        return new FromCacheLoader<Long, MailThreadRepresentation, FromCacheLoader<Long, MailThreadRepresentation, ?>>(
                mContext, getDataManager(), folderId) {
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker pendingAccessChecker) {
                return pendingAccessChecker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected List<MailThreadRepresentation> loadInternal() {
                // The login is read on each load, so the query follows whichever profile the
                // mailbox context holds at that moment.
                String login = getMailboxContext().getProfile().getLogin();
                return mManager.getCache().getMailThreadRepresentationCache().query(new IndexQuery.Builder(CacheIndexField.FOLDER, mQueryParam)
                        .and(CacheIndexField.ACCOUNT, login)
                        .limit(mLimit)
                        .build());
            }
        };
    }

    @Override
    public EntityLoader<Void, ?> refresh(Long folderId) {
        return new RefreshLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), folderId) {
            @Override
            protected int countOfInternal() {
                // This override declares no checked exceptions, so an AccessibilityException from
                // the count is wrapped in an unchecked RuntimeException and propagates from here.
                try {
                    return ThreadsLoader.this.getTotalCount(mQueryParam);
                } catch (AccessibilityException e) {
                    throw new RuntimeException("Should not be happen", e);
                }
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> cmd) {
                // After a refresh sync, prefetching is started for the synced folder, whereas
                // get-more only notifies observers.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Analytics
            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator initiator) {
                SyncThreadsCommand syncCmd = SyncCommandBuilder.fromContext(ThreadsLoader.this.mContext)
                        .withInitiator(initiator)
                        .createMessageIdCommand(params);
                // The opt-out check uses the loader's own getContext(), not the application
                // context kept in mContext that builds the command.
                Context context = getContext();
                Map<String, String> activitySpecificData = new LinkedHashMap<>();
                activitySpecificData.put("Event", String.valueOf("ServerRequest_Update"));
                if (!(context instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(context).sendEvent("Threads_Event", activitySpecificData);
                }
                return syncCmd;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(
                    LoadMailsParams<Long> params) {
                // The local step loads thread representations from the database with the same
                // params the sync used.
                return new LoadThreadRepresentations(ThreadsLoader.this.mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker pendingAccessChecker) {
                return pendingAccessChecker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityLoader<Void, ?> getMore(Long folderId, int start) {
        return new GetMoreLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), folderId, start) {
            @Override
            protected int countOfInternal() {
                try {
                    return ThreadsLoader.this.getTotalCount(mQueryParam);
                } catch (AccessibilityException e) {
                    throw new RuntimeException("Should not be happen", e);
                }
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> cmd) {
                // Get-more only signals that the account's thread content URI changed, so
                // registered observers are notified of the longer list.
                getDataManager().notifyResourceChanged(MailThreadRepresentation.getContentUri(params.getAccount()));
            }

            @Analytics
            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator initiator) {
                SyncThreadsCommand syncCmd = SyncCommandBuilder.fromContext(ThreadsLoader.this.mContext)
                        .withInitiator(initiator)
                        .createMessageIdCommand(params);
                Context context = getContext();
                Map<String, String> activitySpecificData = new LinkedHashMap<>();
                // Same event name as in refresh; the two requests are told apart only by this
                // Event value.
                activitySpecificData.put("Event", String.valueOf("ServerRequest_GetMore"));
                if (!(context instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(context).sendEvent("Threads_Event", activitySpecificData);
                }
                return syncCmd;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> createLocalCmd(
                    LoadMailsParams<Long> params) {
                return new LoadThreadRepresentations(ThreadsLoader.this.mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker pendingAccessChecker) {
                return pendingAccessChecker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /**
     * Returns -1 when the folder is not in the folders cache for the current account. Otherwise
     * starts from the number of cached threads and adds 10 when they cover fewer messages than the
     * folder reports: 20 cached threads holding 45 messages in a folder of 60 give 30, while
     * threads covering all 60 give 20.
     */
    private int getTotalCount(Long folderId) throws AccessibilityException {
        MailBoxFolder folder = getDataManager().getCache().getFoldersCache().getForCurrentAccount(folderId);
        int availableCount = -1;
        if (null != folder) {
            int mailsCount = folder.getMessagesCount();
            // Calls loadInternal directly on the cache loader, so the cache query runs
            // synchronously on this thread with whatever limit that loader carries.
            FromCacheLoader<Long, MailThreadRepresentation, ?> fromCacheLoader = (FromCacheLoader<Long, MailThreadRepresentation, ?>) getFromCache(folderId);
            List<MailThreadRepresentation> list = fromCacheLoader.loadInternal();
            availableCount = list.size();
            int messagesInThreads = getMessagesInThreads(list);
            // The folder holds more messages than the cached threads cover, so report room for more
            if (messagesInThreads < mailsCount) {
                availableCount += 10;
            }
        }
        return availableCount;
    }

    /**
     * Sums the per-thread message counts; an empty list gives 0.
     */
    private int getMessagesInThreads(List<MailThreadRepresentation> list) {
        int count = 0;
        for (MailThreadRepresentation thread : list) {
            count += thread.getMessagesCount();
        }
        return count;
    }
}
