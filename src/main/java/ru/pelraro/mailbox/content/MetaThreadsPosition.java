package ru.pelraro.mailbox.content;

import java.util.Collections;
import java.util.List;

/**
 * Where the meta threads go in a folder's list: the meta threads, and for each of them (same
 * order) the index in the list it is shown at, with the number of the folder's own items the list
 * holds in all.
 */
public class MetaThreadsPosition {

    private final List<MetaThread> mMetaThreads;
    private final List<Integer> mPositions;
    private final int mItemsCount;

    public MetaThreadsPosition(List<MetaThread> metaThreads, List<Integer> positions, int itemsCount) {
        mMetaThreads = Collections.unmodifiableList(metaThreads);
        mPositions = Collections.unmodifiableList(positions);
        mItemsCount = itemsCount;
    }

    public List<MetaThread> getMetaThreads() {
        return mMetaThreads;
    }

    public List<Integer> getPositions() {
        return mPositions;
    }

    public int getItemsCount() {
        return mItemsCount;
    }
}
