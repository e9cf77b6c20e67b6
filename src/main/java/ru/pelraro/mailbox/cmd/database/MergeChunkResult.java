package ru.pelraro.mailbox.cmd.database;

import java.util.Collections;
import java.util.List;

/**
 * What merging a chunk did: the log of the stored items it added, changed and deleted, and
 * whether the chunk met items that were stored already.
 */
public class MergeChunkResult<T> {

    private final List<MergeLogEntry<T>> mMergeLog;
    private final boolean mIntersected;

    public MergeChunkResult(List<MergeLogEntry<T>> mergeLog, boolean intersected) {
        mMergeLog = Collections.unmodifiableList(mergeLog);
        mIntersected = intersected;
    }

    public List<MergeLogEntry<T>> getMergeLog() {
        return mMergeLog;
    }

    public boolean isIntersected() {
        return mIntersected;
    }
}
