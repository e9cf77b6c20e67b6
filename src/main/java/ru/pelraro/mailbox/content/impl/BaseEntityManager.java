/*
 * Shared base for entity managers and their loaders. Loaders are fluent builders: callers set a
 * limit and a request initiator, then load() runs access checks and delegates to loadInternal.
 * Async loaders build a local database command and a server sync command from the same params. The
 * refresh loader starts at offset zero and pairs them in a list item. The get-more loader starts
 * at a given offset and chains them in a load command. When the submitted command completes
 * without being cancelled, the onSyncCompleted hook runs. Cache loaders count by loading the full
 * list.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.ArbitrableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandWrapper;
import ru.pelraro.mailbox.cmd.server.ListItem;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseEntityManager")
abstract class BaseEntityManager<T extends MailItem<?>, ID> implements EntityManager<T, ID> {
    static final int ABSENT_CONTAINER = -1;
    /**
     * Page size for async loaders, used both as the default and whenever a non-positive limit is
     * given.
     */
    public static final int LIMIT_FOR_ONE_PAGE = 60;
    private static final Log LOG = Log.getLog(BaseEntityManager.class);

    private final CommonDataManager mDataManager;

    BaseEntityManager(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    abstract static class AsyncLoader<ID, T, B extends AsyncLoader<ID, T, ?>> extends BaseLoader<ID, Void, B> {
        public AsyncLoader(Context context, CommonDataManager dataManager, ID id) {
            super(context, dataManager, id);
            // Sets the default before any limit() call, since BaseLoader alone leaves mLimit at
            // zero.
            mLimit = LIMIT_FOR_ONE_PAGE;
        }

        @Override
        public B limit(int limit) {
            // Non-positive values fall back to the page size: limit(0) or limit(-5) stores 60,
            // while limit(20) stores 20.
            return super.limit(limit <= 0 ? LIMIT_FOR_ONE_PAGE : limit);
        }

        abstract DatabaseCommand<LoadMailsParams<ID>, T, Integer> createLocalCmd(LoadMailsParams<ID> params);

        abstract SyncMailItemsCommand<?,?,?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator);

        abstract void onSyncCompleted(LoadMailsParams<ID> params, Command<?,?> cmd);

        /**
         * super.onCommandComplete runs first, so the base listener's handling happens before the
         * hook. The hook then gets the sync command captured here, not the command that completed,
         * and is skipped if that completed command was cancelled.
         */
        DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createAuthCompletedListener(MailboxProfile profile, final Command<?, ?> syncCmd, final LoadMailsParams<ID> params) {
            return new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(getAccessCallBackHolder(),
                    profile, mManager, getCmdCompleteListener()) {
                @Override
                public void onCommandComplete(Command command) {
                    super.onCommandComplete(command);
                    LOG.d("getMore onCommandComplete, command.isCancelled() = " + command.isCancelled());
                    if(!command.isCancelled()) {
                        onSyncCompleted(params, syncCmd);
                    }
                }
            };
        }
    }

    /**
     * Reloads from the first position: the local and sync commands run as one list item with a
     * per-part callback.
     */
    abstract static class RefreshLoader<ID, T> extends AsyncLoader<ID, T, RefreshLoader<ID, T>> {
        <V> void onLocalCmdCompleted(LoadMailsParams<ID> params, V response) {
        }

        RefreshLoader(Context context, CommonDataManager dataManager, ID id) {
            super(context,dataManager, id);
        }

        @Override
        protected Void loadInternal() {
            MailboxProfile profile = getMailboxContext().getProfile();
            final String login = profile.getLogin();
            // Offset is always zero here, so a refresh covers the first mLimit items.
            final LoadMailsParams<ID> params = new LoadMailsParams<>(getMailboxContext(),
                    mQueryParam,
                    0,
                    mLimit);
            // The sync command is wrapped before being paired with the local one.
            CommandWrapper wrapper =
                new CommandWrapper<>(getContext(), getMailboxContext(),
                        createSyncCmd(params, mRequestInitiator));

            // Pairs the local database command with the wrapped sync under one arbitrable command,
            // which the per-part callback checks for cancellation.
            final ArbitrableCommand cmd = new ListItem(createLocalCmd(params), wrapper);
            LOG.d("getMore, cmd = " + cmd + " context = " + profile);
            // Two listeners are used: the auth listener for the whole request and a single-command
            // listener for each part.
            mManager.submitRequest(cmd,
                    createAuthCompletedListener(profile, wrapper, params),
                    new DefaultDataManagerImpl.OnSingleCommandCompleted(login,
                            getSingleCommandCallback()) {

                        @Override
                        public <V> void onSingleComplete(Command<?,V> command, V response) {
                            // Only database parts reach the callback, and only when neither that
                            // part nor the whole list item was cancelled; other parts are ignored
                            // here.
                            if (!command.isCancelled() && !cmd.isCancelled() && command instanceof DatabaseCommand) {
                                super.onSingleComplete(command, response);
                                // The hook fires only for a CommonResponse that did not fail;
                                // other responses still go to the base callback but skip the hook.
                                if (response instanceof AsyncDbHandler.CommonResponse
                                    && !((AsyncDbHandler.CommonResponse) response).isFailed()) {
                                    onLocalCmdCompleted(params, response);
                                }
                            }
                        }
                    });
            return null;
        }
    }

    abstract static class GetMoreLoader<ID, T> extends AsyncLoader<ID, T, GetMoreLoader<ID, T>> {
        /**
         * Starting position for this page, fixed at construction.
         */
        private final int mOffset;

        GetMoreLoader(Context context, CommonDataManager dataManager, ID id, int offset) {
            super(context, dataManager, id);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            MailboxProfile profile = getMailboxContext().getProfile();
            final LoadMailsParams<ID> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            final SyncMailItemsCommand<?, ?, ?> syncCmd = createSyncCmd(params, mRequestInitiator);
            // The local and sync commands are chained into one load command, and there is no
            // per-part callback as in refresh.
            LoadMailsCommand cmd = new LoadMailsCommand<>(mManager.getApplicationContext(), getMailboxContext(),
                    createLocalCmd(params), syncCmd);

            mManager.submitRequest(cmd,
                    createAuthCompletedListener(profile, syncCmd, params));
            return null;
        }
    }

    public static abstract class BaseLoader<ID, R, T extends BaseLoader<ID, R, ?>> extends ActionBuilderImpl<T> implements EntityManager.EntityLoader<R, T> {
        /**
         * Left at zero by this class; subclasses or limit() set it.
         */
        int mLimit;
        RequestInitiator mRequestInitiator;
        /**
         * Query key fixed at construction and passed into every command's params.
         */
        final ID mQueryParam;
        CommonDataManager mManager;

        BaseLoader(Context context, CommonDataManager dataManager, ID queryParam) {
            super(context, dataManager);
            mQueryParam = queryParam;
            mManager = dataManager;
        }

        /**
         * Stores any value as given; only AsyncLoader replaces non-positive values.
         */
        @Override
        public T limit(int limit) {
            this.mLimit = limit;
            // Unchecked cast; it holds because each subclass passes itself as T.
            return (T) this;
        }

        @Override
        public T requestInitiator(RequestInitiator requestInitiator) {
            mRequestInitiator = requestInitiator;
            return (T) this;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return mRequestInitiator;
        }

        @Override
        public final R load() throws AccessibilityException {
            // Load-specific checks are added on top of the pending ones and all run before
            // loadInternal. Subclasses extend the checks through addLoadAccessChecking, since load
            // is final.
            addLoadAccessChecking(getAccessChecker()).executeChecks();
            return loadInternal();
        }

        @Override
        public final int countOf() throws AccessibilityException {
            // Runs only the pending checks, without the load-specific ones from
            // addLoadAccessChecking.
            getAccessChecker().executeChecks();
            return countOfInternal();
        }

        /**
         * Adds nothing by default; override to require extra access checks for load only.
         */
        protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker accessChecker) {
            return accessChecker;
        }

        protected abstract R loadInternal() throws AccessibilityException;

        protected abstract int countOfInternal() throws AccessibilityException;
    }

    abstract static class FromCacheLoader<ID, R, T extends BaseLoader<ID, List<R>, ?>> extends BaseLoader<ID, List<R>, T> {

        FromCacheLoader(Context context, CommonDataManager dataManager, ID item) {
            super(context, dataManager, item);
        }

        @Override
        protected int countOfInternal() throws AccessibilityException {
            // Counts by loading the whole list and taking its size. Calling loadInternal directly
            // skips load's addLoadAccessChecking step.
            return loadInternal().size();
        }
    }
}
