/*
 * Loads mail message lists for a folder id in three ways: straight from the in-memory header
 * cache, by refreshing from the server, or by fetching more items past a position. Each path is an
 * anonymous loader subclass of the BaseEntityManager loaders that fills in the access check on the
 * folder, the command that reads the database, the command that syncs with the server and what to
 * do when sync finishes. Refresh and get-more both send an analytics event when their sync command
 * is created and both read the folder's message count as the total. The application context
 * captured at construction is shared by every loader this class creates.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.CmdHelper;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MessagesLoader", logLevel = Level.D)
class MessagesLoader extends BaseEntityManager<MailMessage, Long> {

    private static final Log LOG = Log.getLog(MessagesLoader.class);
    /**
     * Application context taken from the data manager; used to build database and sync commands.
     */
    private Context mContext;

    MessagesLoader(CommonDataManager commonDataManager) {
        super(commonDataManager);
        mContext = commonDataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(final Long queryParam)
            throws AccessibilityException {
        // The query param is the folder id, and reading requires access to that folder.
        return new BaseEntityManager.FromCacheLoader<Long, MailMessage, BaseEntityManager.FromCacheLoader<Long, MailMessage, ?>>(mContext, getDataManager(), queryParam) {
            @Override
            protected PendingAccessChecker addLoadAccessChecking(
                    PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(queryParam);
            }

            @Override
            protected List<MailMessage> loadInternal() {
                // Reads up to mLimit cached headers for the folder without touching the database
                // or the server.
                return mManager.getCache().getMailHeadersCache().getAll(mQueryParam, mLimit);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long queryParam) {
        return new BaseEntityManager.RefreshLoader<Long, MailMessage>(mContext, getDataManager(),  queryParam) {
            @Override
            protected int countOfInternal() {
                // Reports the folder's message count as the total, or -1 if the folder is not
                // known.
                return MessagesLoader.this.getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> syncCmd) {
                // After a refresh sync, prefetching is started for the same container through the
                // data manager.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                // The sync command carries the request initiator so the server request records who
                // triggered it.
                SyncMessagesCommand command = CmdHelper.from(MessagesLoader.this.mContext).withInitiator(requestInitiator).createSyncCommand(params);

                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();

                // The event name distinguishes a refresh from a get-more request in the analytics
                // stream.
                parameters.put("Event", String.valueOf("ServerRequest_Update"));

                // Contexts that implement AnalyticsExempt suppress the event, but the sync command
                // is still returned.
                if (!(context instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(context).sendEvent("MessageList_Event", parameters);
                }

                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                // Local reads for both refresh and get-more use the same LoadMails database
                // command.
                return new LoadMails(MessagesLoader.this.mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(
                    PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(Long containerId, int startPosition) {
        // Starts from startPosition within the container, so only items beyond what the caller
        // already holds are requested.
        return new BaseEntityManager.GetMoreLoader<Long, MailMessage>(mContext, getDataManager(),  containerId, startPosition) {
            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, Command<?, ?> syncCmd) {
                // After loading more, observers of the account's message content URI are notified
                // instead of starting a prefetch.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                SyncMessagesCommand command = CmdHelper.from(MessagesLoader.this.mContext).withInitiator(requestInitiator).createSyncCommand(params);

                Context context = getContext();
                Map<String, String> parameters = new LinkedHashMap<String, String>();

                // Same analytics flow as refresh, tagged as a get-more request.
                parameters.put("Event", String.valueOf("ServerRequest_GetMore"));

                if (!(context instanceof AnalyticsExempt)) {
                    AnalyticsTracker.from(context).sendEvent("MessageList_Event", parameters);
                }

                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadMails(MessagesLoader.this.mContext, params);
            }

            @Override
            protected int countOfInternal() {
                return MessagesLoader.this.getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(
                    PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /**
     * Looks up the folder through the data manager with the caller's access callbacks; a missing
     * folder gives -1, otherwise its message count.
     */
    private int getTotalCount(AccessCallBackHolder accessCallBackHolder, Long containerId) {
        MailBoxFolder folder = getDataManager().getFolder(accessCallBackHolder, containerId);
        int result;
        if (folder == null) {
            result = -1;
        } else {
            result = folder.getMessagesCount();
        }
        return result;
    }
}
