/*
 * Loads the results of a mail search in three ways: from the header cache, by a refresh, and by
 * fetching more pages. The cache path turns the MailboxSearch into an IndexQuery with
 * SearchQueryBuilder and adds exclusions for locked restricted folders. It runs the query only
 * when the query has real conditions. The refresh and get-more loaders pair a local
 * SearchLocalCommand with a server search command. Their completion callbacks write the loaded and
 * server counts onto the search in the params, stop the matching performance trace and notify the
 * message content URI. getTotalCount reads the counts that those callbacks store on a search
 * object.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailbox.FolderLoginCommand2;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.BaseLoadMailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SearchQueryBuilder;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.cmd.server.ListItem;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.Query;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loader for search results, keyed by a MailboxSearch. It fills the same MailMessage lists that
 * other loaders fill, from both the cache and the server.
 */
@LogConfig(logLevel = Level.D, logTag = "SearchLoader")
class SearchLoader extends BaseEntityManager<MailMessage, MailboxSearch> {

    private final static Log LOG = Log.getLog(SearchLoader.class);

    /**
     * The application context from the data manager. Commands, the performance monitor and the
     * analytics event are all built with it.
     */
    private final Context mContext;

    SearchLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<List<MailMessage>, ?> getFromCache(MailboxSearch id) throws AccessibilityException {
        return new FromCacheLoader<MailboxSearch,MailMessage,FromCacheLoader<MailboxSearch,MailMessage,?>>(mContext, getDataManager(), id) {

            @Override
            protected List<MailMessage> loadInternal() throws AccessibilityException {
                String login = getMailboxContext().getProfile().getLogin();
                SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder(login);
                // The search visits the builder, which turns its criteria into index conditions
                // for this account login.
                IndexQuery.Builder builder = mQueryParam.acceptVisitor(searchQueryBuilder).getQuery();
                // Exclusions are added before limit and build, so they become part of the query
                // that isQueryConfigured checks.
                appendRestrictedFolderParams(builder);
                IndexQuery indexQuery = builder.limit(mLimit).build();
                // An unconfigured query gives an empty list and does not scan the whole headers
                // cache; a configured one returns up to mLimit cached headers.
                return isQueryConfigured(indexQuery) ? mManager.getCache().getMailHeadersCache().query(indexQuery) : Collections.<MailMessage>emptyList();
            }

            // Hides a restricted folder when it has no folder login, or its login has an empty or
            // null password. Restricted folders whose login has a non-empty password stay
            // searchable.
            private void appendRestrictedFolderParams(IndexQuery.Builder queryBuilder) throws AccessibilityException {
                List<MailBoxFolder> folders = getDataManager().getRealFolders(getAccessCallBackHolder());
                MailboxContext mailboxContext = getDataManager().getMailboxContext();
                // Each hidden restricted folder adds one AND-NOT param to the query, and
                // isQueryConfigured counts that param.
                for (MailBoxFolder folder : folders) {
                    FolderLoginCommand2 folderLogin = mailboxContext.getFolderLogin(folder.getId());
                    if (folder.isAccessRestricted() && (folderLogin == null || TextUtils.isEmpty(folderLogin.getPassword()))) {
                        queryBuilder.andNot(CacheIndexField.FOLDER, folder.getId());
                    }
                }
            }

            // The query counts as configured when it has more than one AND param, more than one
            // AND-NOT param, or any OR or OR-NOT param. A query with one AND param and nothing
            // else gives false. Two AND-NOT params, for example from two hidden restricted
            // folders, already give true.
            private boolean isQueryConfigured(Query<IndexField<?, ?>> query) {
                return query.getAndParams().size() > 1 ||
                        query.getOrParams().size() > 0 ||
                        query.getOrNotParams().size() > 0 ||
                        query.getAndNotParams().size() > 1;
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(MailboxSearch id) {
        return new RefreshLoader<MailboxSearch, MailMessage>(mContext, getDataManager(), id) {

            @Override
            public int countOfInternal() {
                // The total shown for a refresh comes from the counts that the completion
                // callbacks stored on the search.
                return getTotalCount(mQueryParam);
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result) {
                // The cast relies on createLocalCmd returning a SearchLocalCommand, whose result
                // is a CommonResponse of messages with an Integer count.
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, Command<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> cmdParam, RequestInitiator initiator) {
                // Builds the server search for the same params, tagged with the initiator that
                // started the request.
                return SyncCommandBuilder.fromContext(SearchLoader.this.mContext).withInitiator(initiator).createSearchCommand(cmdParam);
            }

            @Override
            DatabaseCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> cmdParam) {
                return new SearchLocalCommand(SearchLoader.this.mContext, cmdParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(MailboxSearch id, int startItem) {
        // Same wiring as refresh, but each request starts at startItem, so later pages are
        // appended.
        return new SearchGetMoreLoader(mContext, getDataManager(), id, startItem) {

            @Override
            public int countOfInternal() {
                int totalCount = getTotalCount(mQueryParam);
                LOG.d("total count : " + totalCount);
                return totalCount;
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result) {
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, Command<?, ?> command) {
                syncCmdCompleted(params, command);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> cmdParam, RequestInitiator initiator) {
                return SyncCommandBuilder.fromContext(SearchLoader.this.mContext).withInitiator(initiator).createSearchCommand(cmdParam);
            }

            @Override
            DatabaseCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> cmdParam) {
                return new SearchLocalCommand(SearchLoader.this.mContext, cmdParam);
            }
        };
    }

    /**
     * Runs when the server search finishes. Only an OK result updates the server count and sends
     * the analytics event. A failure is only logged. The trace is stopped and the URI notified in
     * both cases.
     */
    private void syncCmdCompleted(LoadMailsParams<MailboxSearch> params, Command<?, ?> command) {
        if (command.getResult() instanceof CommandStatus.OK) {
            final BaseLoadMailsCommand.LoadMailsResult result = (BaseLoadMailsCommand.LoadMailsResult) ((CommandStatus.OK) command.getResult()).getData();
            // Expects at least one item, with the first one a MailboxSearch that carries the
            // server's count. If it is not, the get or the cast throws.
            final MailboxSearch search = (MailboxSearch) result.getItems().get(0);
            MailboxSearch paramsSearch = params.getContainerId();
            // The server count is copied onto the search held by the params. getTotalCount reads
            // it there once it is non-zero.
            paramsSearch.setServerItemsCount(search.getServerItemsCount());
            new SearchResultAnalytic(search).send(mContext);
        } else {
            LOG.d("cmd : " + command + " reuslt : " + command.getResult());
        }
        PerformanceMonitor.getInstance(mContext).getSearchServerTrace().stop();
        // Notifying the account's message URI makes observers reload the list from the cache.
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    /**
     * The loaded count is stored only when the local search succeeded. A failed one leaves the
     * count as it was, but the trace still stops and observers are still notified.
     */
    private void localSearchCompleted(LoadMailsParams<MailboxSearch> params, AsyncDbHandler.CommonResponse<MailMessage, Integer> result) {
        if (!result.isFailed()) {
            MailboxSearch paramsSearch = params.getContainerId();
            paramsSearch.setLoadedItemsCount(result.getCount());
        }
        PerformanceMonitor.getInstance(mContext).getSearchLocalTrace().stop();
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    // While the server count is unknown, report more than is loaded locally so more can be requested
    public int getTotalCount(MailboxSearch id) {
        // Server 0 and loaded 20 give 30. Server 0 and loaded 0 give 0. Server 57 gives 57,
        // whatever the loaded count is.
        return id.getServerItemsCount() == 0 && id.getLoadedItemsCount() > 0 ?
                id.getLoadedItemsCount() + 10 :
                id.getServerItemsCount();
    }

    /**
     * Get-more loader that submits one local and one server request, starting at mOffset.
     * Subclasses supply the commands, the count and the local completion hook.
     */
    abstract static class SearchGetMoreLoader extends AsyncLoader<MailboxSearch,MailMessage,SearchGetMoreLoader> {

        /**
         * Index of the first result to fetch, taken from the caller's startItem.
         */
        private final int mOffset;

        public SearchGetMoreLoader(Context context, CommonDataManager dataManager, MailboxSearch searchSettings, int offset) {
            super(context, dataManager, searchSettings);
            this.mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            final MailboxProfile profile = getMailboxContext().getProfile();
            final String account = profile.getLogin();
            // The local command and the server command share one params object, so both use the
            // same offset, limit and search.
            final LoadMailsParams<MailboxSearch> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            CommandWrapper cmdWrapper = new CommandWrapper<>(getContext(), getMailboxContext(), createSyncCmd(params, mRequestInitiator));
            // The ListItem pairs the local command with the wrapped server command. The auth
            // listener gets the same wrapper and params.
            mManager.submitRequest(new ListItem(createLocalCmd(params), cmdWrapper),
                    createAuthCompletedListener(profile, cmdWrapper, params),
                    new DefaultDataManagerImpl.OnSingleCommandCompleted(account, getSingleCommandCallback()) {

                        @Override
                        public <V> void onSingleComplete(Command<?,V> command, V result) {
                            // Only non-cancelled database commands reach the base handler and the
                            // local hook. Other completions are ignored by this listener.
                            if (!command.isCancelled() && command instanceof DatabaseCommand) {
                                super.onSingleComplete(command, result);
                                // A failed local response skips the hook, so the loaded count is
                                // not updated.
                                if (!((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result).isFailed()) {
                                    SearchGetMoreLoader.this.onLocalCmdCompleted(params, result);
                                }
                            }
                        }
                    }
            );
            // Nothing is returned; results arrive through the callbacks after the request is
            // submitted.
            return null;
        }

        abstract <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result);

    }

    /**
     * Sends the Search_Result analytics event with the search's facets, read through the
     * SearchAnalyticBase getters.
     */
    private static class SearchResultAnalytic extends SearchAnalyticBase {

        private final MailboxSearch mMailboxSearch;

        public SearchResultAnalytic(MailboxSearch mailboxSearch) {
            mMailboxSearch = mailboxSearch;
        }

        @Analytics
        public void send(Context context) {
            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("result", String.valueOf(hasResult()));
            params.put("tab", String.valueOf(getTab()));
            params.put("unread", String.valueOf(getUnread()));
            params.put("attach", String.valueOf(getAttach()));
            params.put("date", String.valueOf(getDate()));
            params.put("folder", String.valueOf(getFolder()));
            params.put("category", String.valueOf(getCategory()));

            // Contexts marked AnalyticsExempt send no event.
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context).logEvent("Search_Result", params);
            }
        }

        @Override
        protected MailboxSearch getMailboxSearch() {
            return mMailboxSearch;
        }
    }

}
