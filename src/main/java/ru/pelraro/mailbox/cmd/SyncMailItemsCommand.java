/*
 * Runs one mail synchronisation: offline changes are sent to the server in rounds, then items are
 * loaded, meta-thread folders resolved and synced accounts refreshed. The abstract outer command
 * builds a load task through createSyncTask, wraps it in the nested SyncStateCommand and waits on
 * that command's future on the SYNC executor. It then turns the outcome into its own status, with
 * the merged load result attached. SyncStateCommand drives every step from the results of its own
 * sub-commands. isStatusTerminal is also used by other commands to decide whether follow-up work
 * should run.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.arbiter.SyncCacheController;
import ru.pelraro.mailbox.cmd.BaseLoadMailsCommand.LoadMailsResult;
import ru.pelraro.mailbox.cmd.database.FilterMessageLoader;
import ru.pelraro.mailbox.cmd.database.MergeOperation;
import ru.pelraro.mailbox.cmd.database.SelectAccountWithSyncedStatus;
import ru.pelraro.mailbox.cmd.database.SelectChangedMessagesCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedThreadsRepresentationsCommand;
import ru.pelraro.mailbox.cmd.database.SelectOfflineChangesCount;
import ru.pelraro.mailbox.cmd.database.metathreads.LoadMetaThreadFolders;
import ru.pelraro.mailbox.cmd.imap.ImapMarkAndFlagMailsCommand;
import ru.pelraro.mailbox.cmd.server.AccountSyncCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.FinishChangesCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncedAccountsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMailItemsCommand", logCategory = "SYNC")
public abstract class SyncMailItemsCommand<T extends Identifier<String>, ID extends Comparable<ID>,
        P extends Identifier<?>> extends CommandStatusUtils implements Copyable<SyncMailItemsCommand> {

    private final Log log;

    private final RequestInitiator initiator;
    private final FilterMessageLoader<T> cacheAccess;
    @Nullable
    private final SyncStateCommand<T, P> executor;
    private final Priority priority;
    /**
     * Future of the running nested command. It is written and read under the lock on this, so
     * onCancelled can cancel it once it exists.
     */
    private CommandFuture syncTask;


    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
        this(context, params, initiator, null);
    }

    public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator,
                                @Nullable FilterMessageLoader<T> cacheWriter) {
        super(context, params);
        this.initiator = initiator;
        final String msg = String.format(
                "%s started. Request type: %s, range %d:%d, containerId: %s, account: %s", getClass().getSimpleName(), this.initiator,
                params.getOffset(), params.getLimit(), params.getContainerId(), params.getMailboxContext().getProfile());
        log = Log.getLog(this);
        log.i(msg);
        BaseLoadMailsCommand<T, ID, P> synctask = createSyncTask(context, params, this.initiator);
        this.cacheAccess = cacheWriter;
        executor = createExecutor(context, params, synctask, cacheAccess);
        // priorityFor throws for any initiator other than MANUAL, STANDARD or BACKGROUND, so such
        // a command fails at construction.
        priority = priorityFor(initiator);
        // This starting status stays until onExecute returns a real one.
        setResult(new CommandStatus.NOT_EXECUTED());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("SYNC");
    }

    @NonNull
    @Override
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.ClassReusePolicy(this, SyncCacheController.class);
    }

    protected SyncStateCommand<T, P> createExecutor(Context context, LoadMailsParams<ID> params,
                                                    BaseLoadMailsCommand<T, ID, P> loadmails, FilterMessageLoader<T> cacheWriter) {
        return new SyncStateCommand<>(context, params.getMailboxContext(), loadmails, cacheWriter);
    }

    public RequestInitiator getInitiator() {
        return initiator;
    }

    public FilterMessageLoader<T> getCacheAccess() {
        return cacheAccess;
    }

    protected abstract BaseLoadMailsCommand<T, ID, P> createSyncTask(Context context, LoadMailsParams<ID> params,
                                                                     RequestInitiator initiator);

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        return createPostExecuteResult(response);
    }

    protected CommandResult createPostExecuteResult(NetworkCommand.Response response)
            throws NetworkCommand.PostExecuteException {
        // The default post-execute result is an empty CommandResult, and subclasses can override
        // this to build one from the response.
        return new CommandResult();
    }

    @Override
    protected CommandStatus onExecute(CommandContext executor) {
        Object data = null;
        try {
            final CommandFuture<Object> future = this.executor.execute(executor, priority);
            synchronized (this) {
                syncTask = future;
            }
            // get() blocks until the nested command finishes, and an interrupt or a failure inside
            // it becomes an ERROR status.
            data = future.get();
            log.i("Sync cmd exited with result " + data);
        } catch (InterruptedException e) {
            return new CommandStatus.ERROR(e);
        } catch (ExecutionException e) {
            return new CommandStatus.ERROR(e);
        }
        // An OK outcome is rebuilt to carry the merged syncResult: NOT_MODIFIED stays NOT_MODIFIED
        // and any other OK becomes a plain OK. Every non-OK status is returned as it is.
        return data instanceof CommandStatus.OK ? (data instanceof CommandStatus.NOT_MODIFIED ? new CommandStatus.NOT_MODIFIED(this.executor.syncResult) : new CommandStatus.OK(this.executor.syncResult)) : (CommandStatus) data;
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            log.w("Sync cancelled");
            // Before the nested command has started there is no future to cancel, and only the
            // CANCELLED status is set.
            if (syncTask != null) {
                syncTask.cancel();
            }
            setResult(new CommandStatus.CANCELLED());
        }
    }

    public Priority priorityFor(RequestInitiator initiator) {
        final Priority priority;
        switch (initiator) {
        case MANUAL:
        case STANDARD:
            priority = Priority.MEDIUM;
            break;
        case BACKGROUND:
            priority = Priority.LOW;
            break;
        default:
            throw new IllegalArgumentException("Unexpected request initiator: " + initiator);
        }
        return priority;
    }

    /**
     * Checks whether the command has finished with a status after which processing should not go on.
     * @param cmd
     * @return true, if status is terminal
     */
    public static boolean isStatusTerminal(Command<?, ?> cmd) {
        // A null result matches none of these, so it yields false unless the command itself was
        // cancelled. A cancelled command counts as terminal whatever its result.
        final Object result = cmd.getResult();
        return result instanceof CommandStatus.NO_AUTH
                || result instanceof CommandStatus.NO_AUTH_MULTIPLE
                || result instanceof CommandStatus.FOLDER_ACCESS_DENIED
                || result instanceof CommandStatus.REDIRECT
                || result instanceof CommandStatus.CANCELLED
                || result instanceof CommandStatus.AUTH_CANCELLED
                || result instanceof CommandStatus.NOT_EXECUTED
                || result instanceof CommandStatus.NOT_COMPLETED
                || result instanceof CommandStatus.BAD_SESSION
                || result instanceof CommandStatus.ERROR_INVALID_LOGIN
                || result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED
                || result instanceof MailCommandStatus.NO_HEADER
                || result instanceof MailCommandStatus.NO_BODY
                || result instanceof MailCommandStatus.NO_MSG
                || cmd.isCancelled()
                ;
    }

    /**
     * Steps: count offline changes. While changes remain and fewer than five rounds have run,
     * collect changed folder and thread ids, send the changes and count again. Then queue the load
     * command and LoadMetaThreadFolders, and finally select synced accounts once both have been
     * handled.
     */
    @LogConfig(logTag = "SyncCmd", logCategory = "SYNC")
    static class SyncStateCommand<T extends Identifier<String>, P extends Identifier<?>> extends BaseCommand {

        private final BaseLoadMailsCommand<T, ?, ?> syncCommand;
        private final FilterMessageLoader<T> cacheWriter;

        /**
         * Handed to the base constructor as the allowed command classes.
         */
        private static final Class<?>[] allowedCommandClasses = {
                SyncMovedThreadsCommand.class, MarkThreadsCommand.class, MarkMailsCommand.class, MarkSpamRequest.class,
                MarkNoSpamRequest.class, UnsubscribeMessageRequest.class, MoveFlagFoldersCommand.class,
                ImapMarkAndFlagMailsCommand.class, BaseLoadMailsCommand.class
        };

        /**
         * Number of send rounds started; handleLocalChangesCount stops sending once it reaches 5.
         */
        private int iterations = 0;
        /**
         * Filled by handleSyncResult and read by the outer command for its final status.
         */
        private final LoadMailsResult<T, P> syncResult = new LoadMailsResult<>();
        /**
         * Folder and thread ids touched by local changes, kept sorted and without duplicates. They
         * feed createAdditionalCommands and are then cleared.
         */
        private final Set<Long> folderIds = new TreeSet<>();
        private final Set<String> threadIds = new TreeSet<>();
        /**
         * Commands of the current send round. It starts empty so the contains and isEmpty checks
         * in onExecuteCommand work before any round.
         */
        private List<Command<?, ?>> syncChangeCommands = Collections.emptyList();
        /**
         * True while LoadMetaThreadFolders is pending, which holds off account selection.
         */
        private boolean metaLoading;
        /**
         * Ensures accounts are selected at most once.
         */
        private boolean accountRequested;
        private final Log log = Log.getLog(this);

        protected SyncStateCommand(Context context, MailboxContext mailboxContext,
                                   BaseLoadMailsCommand<T, ?, ?> loadMailsCommand,
                                   FilterMessageLoader<T> cacheWriter) {
            super(context, mailboxContext, allowedCommandClasses);
            syncCommand = loadMailsCommand;
            this.cacheWriter = cacheWriter;
            // Counting offline changes is the first step, and every later step is queued from
            // results.
            addCommand(new SelectOfflineChangesCount(getContext(), new BaseParams(getMailboxContext())));
        }

        private void sendLocalChanges() {
            // A new list replaces the previous round's, so the end-of-round check only looks at
            // this round's last command.
            syncChangeCommands = new ArrayList<>(getMailboxContext().getTransport().createSyncChangesCommands(getContext(),
                    getMailboxContext(), notifyAuthFailure()));
            for (Command<?,?> command : syncChangeCommands) {
                addCommand(command);
            }
            addCommand(new FinishChangesCommand(getContext(), getMailboxContext()));
            iterations++;
        }

        @Override
        public StatusCheckingCommand.StatusHandler createStatusHandler() {
            // The returned handler ignores every status it is given.
            return new StatusCheckingCommand.StatusHandler() {
                @Override
                public void handle(CommandStatus<?> status, BaseMailboxCommand baseMailboxCommand) {
                }
            };
        }

        @Nullable
        @CheckForNull
        @Override
        protected <R> R onExecuteCommand(Command<?, R> command, CommandContext commandContext) {
            final R result = super.onExecuteCommand(command, commandContext);
            if (command instanceof BaseLoadMailsCommand) {
                // A successful load stores its data, while a load that answers with a database
                // response is treated as a change count. Either way account selection is attempted
                // next.
                if (CommandStatusUtils.statusOK(result)) {
                    final LoadMailsResult<T, P> data = (LoadMailsResult<T, P>) ((CommandStatus.OK) result).getData();
                    handleSyncResult((BaseLoadMailsCommand<?, ?, ?>) command, data);
                } else if (result instanceof AsyncDbHandler.CommonResponse) {
                    handleLocalChangesCount((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
                }
                selectSyncedAccount();
            } else if (command instanceof SelectOfflineChangesCount) {
                if (result != null) {
                    handleLocalChangesCount((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
                }
            } else if (command instanceof SelectChangedThreadsRepresentationsCommand) {
                // Only a response with a positive count contributes ids.
                if (result != null && ((AsyncDbHandler.CommonResponse<?, ?>) result).getCount() > 0) {
                    List<MailThreadRepresentation> list = ((AsyncDbHandler.CommonResponse<MailThreadRepresentation, String>) result).getList();
                    addFolderIds(collectFolderIdsFromThreads(list));
                    addThreadIds(collectThreadIdsFromRepresentations(list));
                }
            } else if (command instanceof SelectChangedMessagesCommand) {
                if (result != null) {
                    List<MailMessage> list = ((AsyncDbHandler.CommonResponse<MailMessage, ?>) result).getList();
                    addFolderIds(collectFolderIds(list));
                    addThreadIds(collectThreadIds(list));
                }
            } else if (command instanceof SelectAccountWithSyncedStatus) {
                if (result != null) {
                    handleAccountStatus((AsyncDbHandler.CommonResponse<MailboxProfile, String>) result);
                }
            } else if (command instanceof LoadMetaThreadFolders) {
                if (result != null) {
                    if (hasFolders((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result)) {
                        // Folder id 0 is added when any meta-thread folder is found, before the
                        // additional commands are built from the pending ids.
                        addFolderId(0L);
                    }
                    addFoundCommands();
                    // Pending ids are cleared after use so they are not passed on again.
                    clearPending();
                    metaLoading = false;
                    // Meta loading has ended, so if the load already finished, account selection
                    // happens here.
                    selectSyncedAccount();
                }
            }
            // A failing change command (anything other than OK or NOT_EXECUTED) becomes this
            // command's result and drops all queued work, which ends the sync.
            if (syncChangeCommands.contains(command) && !CommandStatusUtils.statusOK(result) && !(result instanceof CommandStatus.NOT_EXECUTED)) {
                log.e("Sync command " + command.getClass().getSimpleName() + " failed to finish. Setting result " + result);
                setResult(result);
                removeAllCommands();
            } else if (!syncChangeCommands.isEmpty() && command == syncChangeCommands.get(syncChangeCommands.size() - 1)) {
                log.i("Sync finished successfully");
                addCommand(new SelectOfflineChangesCount(getContext(), new BaseParams(getMailboxContext())));
            }
            return result;
        }

        private void selectSyncedAccount() {
            // Both flags must allow it: if the load finishes while meta folders are still loading,
            // this call does nothing, and the LoadMetaThreadFolders branch calls it again later.
            if (!accountRequested && !metaLoading) {
                accountRequested = true;
                addCommand(new SelectAccountWithSyncedStatus(getContext(), false));
            }
        }

        private void handleAccountStatus(AsyncDbHandler.CommonResponse<MailboxProfile, String> response) {
            // An empty or missing account list queues no account commands.
            if (response.getList() != null && !response.getList().isEmpty()) {
                addCommand(new AccountSyncCommand(getContext(), getMailboxContext()));
                addCommand(new SyncedAccountsCommand(getContext(), getMailboxContext(), response.getList()));
            }
        }

        protected void handleSyncResult(BaseLoadMailsCommand<?, ?, ?> loadMailsCommand, LoadMailsResult<T, P> data) {
            // Data from any load command is copied, but only the main sync command's merge log is
            // replayed into the cache writer, between beginUpdate and endUpdate.
            this.syncResult.copyFrom(data);
            if (loadMailsCommand == syncCommand) {
                if (cacheWriter != null) {
                    cacheWriter.beginUpdate();
                    Iterator<? extends MergeOperation<T>> i = syncResult.getMergeLog().iterator();
                    while (i.hasNext()) {
                        i.next().applyTo(cacheWriter);
                    }
                    cacheWriter.endUpdate();
                }
            }
        }

        private void handleLocalChangesCount(AsyncDbHandler.CommonResponse<MailMessage, Integer> response) {
            // A count of 0 goes to loading. A positive count with five rounds already sent is
            // logged and goes to loading anyway. A positive count with fewer rounds sends another
            // round, so a count of 3 with iterations at 5 goes straight to loading.
            if (response.getCount() == 0 || response.getCount() > 0 && iterations >= 5) {
                if (response.getCount() == 0) {
                    log.i("No local changes");
                } else {
                    log.e("Has local changes, but send limit exceeded");
                }
                addCommand(syncCommand);
                loadMetaThreadFolders();
            } else if (response.getCount() > 0 && iterations < 5) {
                // The id selects are queued before the round's change commands.
                addCommand(new SelectChangedThreadsRepresentationsCommand(getContext(), new SelectChangedThreadsRepresentationsCommand
                        .AccountParams(getMailboxContext().getProfile().getLogin())));
                addCommand(new SelectChangedMessagesCommand(getContext(), new BaseParams(getMailboxContext())));
                log.i("Sending local changes to server. Iteration #" + iterations);
                sendLocalChanges();
            }
        }

        protected void addFolderIds(List<Long> folderIds) {
            this.folderIds.addAll(folderIds);
        }

        protected void addFolderId(Long folderId) {
            this.folderIds.add(folderId);
        }

        protected void addThreadIds(List<String> threadIds) {
            this.threadIds.addAll(threadIds);
        }

        protected Collection<Long> getFolderIds() {
            // Returns the field itself, so LoadMetaThreadFolders receives the same set that
            // clearPending later empties.
            return this.folderIds;
        }

        protected void loadMetaThreadFolders() {
            // The guard keeps a second call from queuing another meta-folder load while one is
            // pending.
            if (!metaLoading) {
                metaLoading = true;
                addCommand(new LoadMetaThreadFolders(getContext(), getFolderIds(), getMailboxContext().getProfile().getLogin()));
            }
        }

        private void addFoundCommands() {
            for (Command<?,?> command : syncCommand.createAdditionalCommands(folderIds, threadIds)) {
                addCommand(command);
            }
        }

        private void clearPending() {
            threadIds.clear();
            folderIds.clear();
        }

        private List<Long> collectFolderIdsFromThreads(List<MailThreadRepresentation> list) {
            Set<Long> result = new TreeSet<>();
            for (MailThreadRepresentation thread : list) {
                result.add(thread.getFolderId());
            }
            return new ArrayList<>(result);
        }

        private List<Long> collectFolderIds(List<MailMessage> list) {
            Set<Long> result = new TreeSet<>();
            for (MailMessage message : list) {
                // A folder id of -1 is skipped, and the TreeSet sorts and removes duplicates, so
                // folders [5, -1, 5, 2] give [2, 5].
                if (message.getFolderId() != -1) {
                    result.add(message.getFolderId());
                }
            }
            return new ArrayList<>(result);
        }

        private List<String> collectThreadIds(List<MailMessage> list) {
            Set<String> result = new TreeSet<>();
            for (MailMessage message : list) {
                // Messages without a thread id add nothing.
                if (message.getMailThreadId() != null) {
                    result.add(message.getMailThreadId());
                }
            }
            return new ArrayList<>(result);
        }

        private List<String> collectThreadIdsFromRepresentations(List<MailThreadRepresentation> list) {
            Set<String> result = new TreeSet<>();
            for (MailThreadRepresentation messageThread : list) {
                // Unlike the message variants, this one filters nothing out.
                result.add(messageThread.getMailThread().getId());
            }
            return new ArrayList<>(result);
        }

        private boolean hasFolders(AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response) {
            // Null and empty lists both count as having no folders.
            return response.getList() != null && !response.getList().isEmpty();
        }
    }

}
