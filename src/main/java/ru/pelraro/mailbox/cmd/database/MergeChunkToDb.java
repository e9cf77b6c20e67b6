/*
 * Merges one chunk of items into a database table through a ContentMerger and runs on the
 * "DATABASE" single-command executor. request copies the chunk from the params and sorts the copy
 * with the delegate's comparator. The merger, built with the chunk's first/last flags, then
 * reconciles the sorted copy with the table. Subclasses supply only the delegate. onExecute turns
 * a failed response into an exception, and MergeChunkParams carries the items, the account and the
 * chunk's position flags.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;

public abstract class MergeChunkToDb<P extends MergeChunkToDb.MergeChunkParams<T>, T extends Identifier<?>, ID> extends DatabaseCommand<P, T, ID> {

    public MergeChunkToDb(Context context, Class<T> clazz, P params) {
        super(context, clazz, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute(CommandContext commandContext) {
        final AsyncDbHandler.CommonResponse<T, ID> response = super.onExecute(commandContext);
        // A failed response is rethrown with its error as the cause, so callers get either a
        // non-failed response or an exception; a null response is passed through unchanged.
        if (response != null && response.isFailed()) {
            throw new RuntimeException("Merge to DB failed", response.getError());
        }
        return response;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) {
        // The items are copied so that sorting in mergeChunk does not reorder the list held by the
        // params. The response carries the sorted copy, its size and the merger's boolean result.
        final ArrayList<T> items = new ArrayList<T>(getParams().getItems());
        final boolean byMessageId = mergeChunk(dao, items);
        return new AsyncDbHandler.CommonResponse<T, ID>(items, items.size(), byMessageId);
    }

    private boolean mergeChunk(Dao<T, ID> dao, List<T> chunk) {
        // The first/last flags come straight from the params, so the merger knows where this chunk
        // sits in the whole sequence.
        ContentMerger<T> merger = new ContentMerger<T>(getParams().isFirstChunk(), getParams().isLastChunk(), createMergerDelegate(dao));
        Comparator<? super T> comparator = merger.getMergerDelegate().getComparator();
        // Sorting uses the comparator of the same delegate the merger holds, so the merger
        // receives the items in that delegate's order.
        Collections.sort(chunk, comparator);
        return merger.merge(chunk);
    }

    /**
     * Subclasses return the delegate that gives the comparator and handles each element the merger
     * reports.
     */
    protected abstract ContentMerger.ContentMergerDelegate<T> createMergerDelegate(Dao<T, ID> dao);

    public static class MergeChunkParams<T> {

        private final List<T> items;
        private final boolean isFirstChunk;
        private final boolean isLastChunk;
        private final String accountName;

        public MergeChunkParams(List<T> items, String accountName, boolean isFirstChunk, boolean isLastChunk) {
            this.items = items;
            this.isFirstChunk = isFirstChunk;
            this.isLastChunk = isLastChunk;
            this.accountName = accountName;
        }

        /**
         * A chunk built this way is the only chunk, so it is marked both first and last.
         */
        public MergeChunkParams(List<T> items, String accountName) {
            this(items, accountName, true, true);
        }

        public MergeChunkParams(List<T> items, LoadMailsParams<?> loadParams, int offset) {
            // The chunk is first when the given offset is 0. It is last only when the load started
            // at offset 0 and returned fewer items than the limit. For example, with limit 20 and
            // load offset 0, 15 items give first and last, while 20 items give first but not last;
            // any non-zero load offset never marks it last.
            this(items, loadParams.getAccount(), offset == 0, loadParams.getOffset() == 0 && items.size() < loadParams.getLimit());
        }

        public String getAccountName() {
            return accountName;
        }

        public List<T> getItems() {
            return items;
        }

        public boolean isLastChunk() {
            return isLastChunk;
        }

        public boolean isFirstChunk() {
            return isFirstChunk;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MergeChunkParams that = (MergeChunkParams) o;

            if (isFirstChunk != that.isFirstChunk) return false;
            if (isLastChunk != that.isLastChunk) return false;
            // Equality and hashCode both use all four fields, each compared null-safely.
            if (items != null ? !items.equals(that.items) : that.items != null) return false;
            return !(accountName != null ? !accountName.equals(that.accountName) : that.accountName != null);

        }

        @Override
        public int hashCode() {
            int result = items != null ? items.hashCode() : 0;
            result = 31 * result + (isFirstChunk ? 1 : 0);
            result = 31 * result + (isLastChunk ? 1 : 0);
            result = 31 * result + (accountName != null ? accountName.hashCode() : 0);
            return result;
        }
    }
}
