/*
 * Loads the messages of one thread, keyed by thread id, from the header cache, by refresh, and by
 * paging. The cache query matches the thread and account and leaves out trash, spam, drafts and
 * archive. Refresh and get-more pair a LoadThreadMessages local command with a server
 * thread-messages command. They log an analytics event each time a server command is created.
 * Totals come from the thread's actual message count, or -1 when the thread is not found.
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
import ru.pelraro.mailbox.cmd.SyncThreadMessagesCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadThreadMessages;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadsMessagesLoader")
class ThreadMessagesLoader extends BaseEntityManager<MailMessage, String> {

    /**
     * The application context from the data manager. Local and server commands are built with it.
     */
    private final Context mContext;

    private final static Log LOG = Log.getLog(ThreadMessagesLoader.class);

    ThreadMessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(String id) throws AccessibilityException {
        return new FromCacheLoader<String, MailMessage, FromCacheLoader<String, MailMessage, ?>>(mContext, getDataManager(), id) {
            @Override
            protected List<MailMessage> loadInternal() {
                String login = getMailboxContext().getProfile().getLogin();
                // All conditions are ANDed: this thread in this account. The four AND-NOT folder
                // conditions keep messages in trash, spam, drafts and archive out of the list.
                IndexQuery query = new IndexQuery.Builder()
                        .and(CacheIndexField.THREAD, mQueryParam)
                        .and(CacheIndexField.ACCOUNT, login)
                        .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_TRASH)
                        .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_SPAM)
                        .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_DRAFTS)
                        .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_ARCHIVE)
                        .limit(mLimit)
                        .build();
                // The list comes straight from the headers cache, with at most mLimit messages.
                return mManager.getCache().getMailHeadersCache().query(query);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(String id) {
        return new RefreshLoader<String, MailMessage>(mContext, getDataManager(), id) {

            @Override
            protected int countOfInternal() {
                // The count comes from the stored thread record, not from the number of messages
                // loaded.
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, Command<?, ?> command) {
                // A finished refresh hands the thread id to the data manager's onThreadLoaded,
                // which the get-more path does not call.
                getDataManager().onThreadLoaded(params.getContainerId());
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> cmdParam, RequestInitiator initiator) {
                // The server command is built for the thread params with the given initiator.
                SyncThreadMessagesCommand command = SyncCommandBuilder.fromContext(ThreadMessagesLoader.this.mContext).withInitiator(initiator).createFolderCommand(cmdParam);

                Context context = getContext();
                final Map<String, String> params = new LinkedHashMap<>();
                // String.valueOf of a string literal returns that same text.
                params.put("Event", String.valueOf("ServerRequest_Update"));
                // The event is logged when the command is created, before it runs, and not for
                // contexts marked AnalyticsExempt.
                if(!(context instanceof AnalyticsExempt)){
                    AnalyticsTracker.from(context).logEvent("MessageList_Event",params);
                }
                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> cmdParam) {
                return new LoadThreadMessages(ThreadMessagesLoader.this.mContext, cmdParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(String id, int startItem) {
        // Paging starts at startItem and uses the same local command as refresh.
        return new GetMoreLoader<String, MailMessage>(mContext, getDataManager(), id, startItem) {
            @Override
            protected int countOfInternal() {
                return getTotalCount(getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, Command<?, ?> command) {
                // Notifying the account's message URI makes observers reload from the cache.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> cmdParam, RequestInitiator initiator) {
                SyncThreadMessagesCommand command = SyncCommandBuilder.fromContext(ThreadMessagesLoader.this.mContext).withInitiator(initiator).createFolderCommand(cmdParam);

                Context context = getContext();
                final Map<String, String> params = new LinkedHashMap<>();
                // Same event name as refresh, but tagged ServerRequest_GetMore so the two paths
                // can be told apart.
                params.put("Event", String.valueOf("ServerRequest_GetMore"));
                if(!(context instanceof AnalyticsExempt)){
                    AnalyticsTracker.from(context).logEvent("MessageList_Event",params);
                }
                return command;
            }

            @Override
            DatabaseCommand<LoadMailsParams<String>, MailMessage, Integer> createLocalCmd(LoadMailsParams<String> cmdParam) {
                // The local command reads the next page from the database with the same params as
                // the server command.
                return new LoadThreadMessages(ThreadMessagesLoader.this.mContext, cmdParam);
            }
        };
    }

    /**
     * Looks up the thread through the data manager with the loader's access callback holder. A
     * thread with 12 actual messages gives 12, and a missing thread gives -1.
     */
    private int getTotalCount(AccessCallBackHolder accessCallBackHolder, String threadId) {
        MailThread thread = getDataManager().getThread(accessCallBackHolder, threadId);
        return thread == null ? -1 : thread.getActualMessagesCount();
    }

}
