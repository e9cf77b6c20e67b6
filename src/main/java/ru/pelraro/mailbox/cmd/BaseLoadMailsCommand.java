/*
 * Base for commands that load mail data from the server and merge it into the local database.
 * Subclasses drive the flow in performLoad and build the concrete commands; startMainCommand and
 * startMergeCommand remember the instances they build so the isMain and isMerge checks can
 * recognise those results by identity. onExecuteCommand aborts the whole composite on a null or
 * failed database result and captures the merge log when the merge succeeds. When execution ends,
 * an OK or NOT_MODIFIED status is rewrapped around a LoadMailsResult holding the loaded items, the
 * last sync time and that merge log.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.database.MergeChunkResult;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeLogEntry;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Log;

public abstract class BaseLoadMailsCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends BaseMailboxCommand {

    /**
     * Grows across calls to addLoadedResults, for example once per page; getAccumulatedItems hands
     * out this same list rather than a copy.
     */
    private final List<T> loadedResults = new ArrayList<>();
    private final RequestInitiator initiator;
    private final LoadMailsParams<ID> params;

    /**
     * Null until storeLoadedItems runs; getLoadedItems turns null into an empty list so the final
     * result never holds null items.
     */
    private List<P> items;
    /**
     * Replaced only by a successful merge, so a load with no merge reports an empty log.
     */
    private List<MergeLogEntry<T>> mergeLog = Collections.emptyList();

    /**
     * Holds only the most recently started merge; a result from an earlier merge command no longer
     * matches isMergeSuccessful.
     */
    private MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> mergeCommand;
    private Command<?, ?> mainCommand;

    /**
     * The logger is created for SyncMessagesRequest.class, so entries appear under that class's
     * tag.
     */
    private static final Log log = Log.getLog(SyncMessagesRequest.class);

    public BaseLoadMailsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator requestInitiator) {
        // The third super argument is true only when the request is BACKGROUND.
        super(context, params.getMailboxContext(), requestInitiator.equals(RequestInitiator.BACKGROUND));
        initiator = requestInitiator;
        this.params = params;
    }

    protected LoadMailsParams<ID> getLoadParams() {
        return params;
    }

    void storeLoadedItems(Collection<P> items) {
        // Copied into a new list, so later changes to the caller's collection do not alter the
        // stored items.
        this.items = new ArrayList<>(items);
    }

    /**
     * Default adds nothing; each call returns a fresh mutable list that subclasses may extend.
     */
    protected List<Command> createAdditionalCommands(Collection<Long> uids, Collection<String> ids) {
        return new ArrayList<>();
    }

    abstract boolean hasMorePages(List<T> results, P item, int expectedLastPositionVal);

    abstract long getLastSyncTime();

    public List<P> getLoadedItems() {
        return items == null ? Collections.<P>emptyList() : items;
    }

    public List<T> getAccumulatedItems() {
        return loadedResults;
    }

    int getConfiguredPageSize() {
        return ConfigurationRepository.from(getContext()).getPageSize();
    }

    Command<?, ?> startMainCommand(LoadMailsParams<ID> params) {
        // Assigns and returns in one step; calling it again replaces the command that the isMain
        // checks compare against.
        return mainCommand = buildMainCommand(params, initiator);
    }

    protected abstract void performLoad();

    abstract Command<?, ?> buildMainCommand(LoadMailsParams<ID> params, RequestInitiator initiator);

    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> startMergeCommand(List<T> emails, int namespace) {
        return mergeCommand = buildMergeCommand(emails, namespace);
    }

    abstract MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<T>, T, Integer> buildMergeCommand(List<T> emails, int namespace);

    <V> boolean isMainSuccessful(Command<?, V> command, V result) {
        // Uses reference equality, so a result from another command of the same type is never
        // treated as the main result.
        return command == mainCommand && CommandStatusUtils.statusOK(result);
    }

    <V> boolean isMainFailed(Command<?, V> command, V result) {
        return command == mainCommand && !CommandStatusUtils.statusOK(result);
    }

    @SuppressWarnings("ConstantConditions")
    <V> boolean isMainNotModified(Command<?, V> command, V result) {
        return command == mainCommand && result instanceof CommandStatus.NOT_MODIFIED;
    }

    <V> boolean isMergeSuccessful(Command<?, V> command, V result) {
        // A null result counts as not successful; any other result is assumed to be a
        // CommonResponse by the cast.
        return command == mergeCommand && result != null && !((AsyncDbHandler.CommonResponse) result).isFailed();
    }

    @Override
    @CheckForNull
    @SuppressWarnings("unchecked")
    protected <V> V onExecuteCommand(Command<?, V> command, CommandContext context) {
        V result = super.onExecuteCommand(command, context);
        // Any child returning null or a failed CommonResponse stops the load: the remaining queued
        // commands are dropped and the error status already set by handleEmptyOrFailedResult stays
        // as the result.
        if (handleEmptyOrFailedResult(result)) {
            removeAllCommands();
        }
        if (isMergeSuccessful(command, result)) {
            mergeLog = ((MergeChunkResult<T>) ((AsyncDbHandler.CommonResponse) result).getObj()).getMergeLog();
        }
        return result;
    }

    <V> boolean handleEmptyOrFailedResult(V result) {
        boolean emptyOrFailed;
        if (result == null) {
            setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
            emptyOrFailed = true;
        } else if (result instanceof AsyncDbHandler.CommonResponse
                && ((AsyncDbHandler.CommonResponse) result).isFailed()) {
            setResult(new CommandStatus.ERROR<>(((AsyncDbHandler.CommonResponse) result).getError()));
            emptyOrFailed = true;
        } else {
            emptyOrFailed = false;
        }
        return emptyOrFailed;
    }

    void addLoadedResults(List<T> emails) {
        loadedResults.addAll(emails);
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        // NOT_MODIFIED is checked first and rebuilt with the same payload shape as OK; any other
        // non-OK status is left as it is.
        if (getResult() instanceof CommandStatus.NOT_MODIFIED) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            LoadMailsResult<T, P> loadResult = new LoadMailsResult(getLoadedItems(), getLastSyncTime(), mergeLog);
            setResult(new CommandStatus.NOT_MODIFIED<LoadMailsResult<T, P>>(loadResult));
        } else if (CommandStatusUtils.statusOK(getResult())) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            LoadMailsResult<T, P> loadResult = new LoadMailsResult(getLoadedItems(), getLastSyncTime(), mergeLog);
            setResult(new CommandStatus.OK<>(loadResult));
        }
    }

    @Override
    protected void onDone() {
        super.onDone();
        // Logs unless the command was cancelled without ending in an OK status.
        if (!isCancelled() || statusOK()) {
            log.d("finish");
        }
    }

    /**
     * Value object returned inside the final status: loaded items, last sync time and merge log;
     * equals and hashCode compare all three.
     */
    public static class LoadMailsResult<T, P> {
        private final List<P> items = new ArrayList<>();
        private List<MergeLogEntry<T>> mergeLog = Collections.emptyList();
        private long timestamp;

        /**
         * Leaves an empty item list, an empty merge log and timestamp 0, ready to be filled
         * through copyFrom.
         */
        LoadMailsResult() {
        }

        public LoadMailsResult(Collection<P> items, long timestamp, List<MergeLogEntry<T>> mergeLog) {
            this.mergeLog = mergeLog;
            addItems(items);
            setTimestamp(timestamp);
        }

        void copyFrom(LoadMailsResult<T, P> o) {
            // Items are appended, not replaced, so copying into a non-empty instance combines both
            // item lists while timestamp and merge log are overwritten.
            addItems(o.getItems());
            setTimestamp(o.getTimestamp());
            setMergeLog(o.getMergeLog());
        }

        private void addItems(Collection<P> items) {
            this.items.addAll(items);
        }

        private void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<P> getItems() {
            return items;
        }

        public List<MergeLogEntry<T>> getMergeLog() {
            return mergeLog;
        }

        public void setMergeLog(List<MergeLogEntry<T>> mergeLog) {
            this.mergeLog = mergeLog;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LoadMailsResult<?, ?> that = (LoadMailsResult<?, ?>) o;

            if (timestamp != that.timestamp) return false;
            if (items != null ? !items.equals(that.items) : that.items != null) return false;
            return mergeLog != null ? mergeLog.equals(that.mergeLog) : that.mergeLog == null;
        }

        @Override
        public int hashCode() {
            int result = items != null ? items.hashCode() : 0;
            result = 31 * result + (mergeLog != null ? mergeLog.hashCode() : 0);
            // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves.
            result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            // The labels are fixed strings: items print as mContainersList and timestamp prints as
            // mCount.
            return "ResultCheckNewHolder{" +
                    "mContainersList=" + items +
                    ", mMergeLog=" + mergeLog +
                    ", mCount=" + timestamp +
                    '}';
        }
    }
}
