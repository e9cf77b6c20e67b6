package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Merges one sorted chunk of items from the server into the stored items of the same range.
 * A stored item the chunk also holds is changed (or left, when it equals the chunk's), a stored
 * item the chunk skips is deleted and a chunk item not stored yet is added. The first chunk also deletes every stored item before it,
 * the last one every stored item after it. The delegate does the storing.
 */
public class ContentMerger<T extends Identifier<?>> {

    private final boolean mFirstChunk;
    private final boolean mLastChunk;
    private final ContentMergerDelegate<T> mDelegate;

    public ContentMerger(boolean firstChunk, boolean lastChunk, ContentMergerDelegate<T> delegate) {
        mFirstChunk = firstChunk;
        mLastChunk = lastChunk;
        mDelegate = delegate;
    }

    public ContentMergerDelegate<T> getMergerDelegate() {
        return mDelegate;
    }

    /**
     * @param chunk items sorted by the delegate's comparator
     * @return {@code true} if the chunk holds at least one item that was already stored
     */
    public boolean merge(List<T> chunk) {
        mDelegate.onMergeStarted(chunk);
        if (chunk.isEmpty()) {
            if (mFirstChunk && mLastChunk) {
                mDelegate.removeTop(null);
            }
            return false;
        }
        if (mDelegate.getWholeDatasetSize() == 0) {
            for (int i = 0; i < chunk.size(); i++) {
                if (!mDelegate.hasElement(chunk.get(i))) {
                    mDelegate.onElementAdded(chunk.get(i), i);
                }
            }
            return false;
        }
        T top = chunk.get(0);
        T bottom = chunk.get(chunk.size() - 1);
        if (mFirstChunk) {
            mDelegate.removeTop(top);
        }
        if (mLastChunk) {
            mDelegate.removeBottom(bottom);
        }
        List<T> stored = mDelegate.getCorrespondingRange(top, bottom, chunk);
        Comparator<T> comparator = mDelegate.getComparator();
        List<T> deleted = new ArrayList<>();
        boolean intersects = false;
        int position = 0;
        int next = 0;
        while (next < chunk.size()) {
            T fromServer = chunk.get(next);
            position = skip(stored, position);
            int order = position < stored.size() ? comparator.compare(stored.get(position), fromServer) : 1;
            if (order < 0) {
                deleted.add(stored.remove(position));
                continue;
            }
            flushDeleted(deleted, position);
            if (order == 0) {
                T storedElement = stored.get(position);
                if (fromServer.equals(storedElement)) {
                    mDelegate.onElementNotChanged(fromServer, storedElement, position);
                } else {
                    mDelegate.onElementChanged(fromServer, storedElement, position);
                }
                intersects = true;
                position++;
            } else if (!mDelegate.hasElement(fromServer)) {
                stored.add(position, fromServer);
                mDelegate.onElementAdded(fromServer, position);
                position++;
            } else {
                intersects = true;
            }
            next++;
        }
        while ((position = skip(stored, position)) < stored.size()) {
            deleted.add(stored.remove(position));
        }
        flushDeleted(deleted, position);
        return intersects;
    }

    private int skip(List<T> stored, int position) {
        while (position < stored.size() && mDelegate.isSkipped(stored.get(position))) {
            position++;
        }
        return position;
    }

    private void flushDeleted(List<T> deleted, int position) {
        if (!deleted.isEmpty()) {
            mDelegate.onElementsDeleted(new ArrayList<>(deleted), position);
            deleted.clear();
        }
    }

    /**
     * Reads and writes the stored items for a {@link ContentMerger}. "Server" element is the one
     * from the chunk; "stored" element is the one kept locally.
     */
    public abstract static class ContentMergerDelegate<T extends Identifier<?>> {

        private final Comparator<T> mComparator;

        protected ContentMergerDelegate(Comparator<T> comparator) {
            mComparator = comparator;
        }

        public Comparator<T> getComparator() {
            return mComparator;
        }

        /**
         * @return the stored items from {@code top} to {@code bottom} in the comparator's order;
         * the merger changes this list as it goes
         */
        public abstract List<T> getCorrespondingRange(T top, T bottom, List<T> chunk);

        /**
         * @return whether the server element is stored outside the range, so it is not added
         */
        public abstract boolean hasElement(T serverElement);

        /**
         * The server element has a stored counterpart, at the given position of the range, that
         * differs from it.
         */
        public abstract void onElementChanged(T serverElement, T storedElement, int position);

        /**
         * The server element equals its stored counterpart at the given position of the range.
         */
        public void onElementNotChanged(T serverElement, T storedElement, int position) {
        }

        /**
         * Deletes the stored items ordered before {@code top}, or all of them for {@code null}.
         *
         * @return how many were deleted
         */
        public abstract int removeTop(T top);

        /**
         * Deletes the stored items ordered after {@code bottom}, or all of them for {@code null}.
         *
         * @return how many were deleted
         */
        public abstract int removeBottom(T bottom);

        /**
         * @return how many items are stored; with none, every chunk item is simply added
         */
        public abstract long getWholeDatasetSize();

        public void onMergeStarted(List<T> chunk) {
        }

        public void onElementAdded(T serverElement, int position) {
        }

        /**
         * Stored items the chunk no longer holds, which stood just before the given position.
         */
        public void onElementsDeleted(List<T> storedElements, int position) {
        }

        /**
         * @return whether the stored item belongs to another list and is left as it is
         */
        public boolean isSkipped(T storedElement) {
            return false;
        }
    }
}
