/*
 * Records one change a merge made as a type and the stored item, and replays it onto a loader
 * through the loader's added, changed or deleted callback. Two entries are equal when their types
 * match and their items are equal, with a null item equal only to another null item.
 */
package ru.pelraro.mailbox.cmd.database;

/**
 * A stored item that a merge added, changed or deleted.
 */
public final class MergeLogEntry<T> implements MergeOperation<T> {

    public enum Type {
        ADDED, CHANGED, DELETED
    }

    private final Type mType;
    private final T mItem;

    public MergeLogEntry(Type type, T item) {
        mType = type;
        mItem = item;
    }

    public Type getType() {
        return mType;
    }

    public T getItem() {
        return mItem;
    }

    @Override
    public void applyTo(FilterMessageLoader<T> loader) {
        switch (mType) {
            case ADDED:
                loader.onItemAdded(mItem);
                break;
            case CHANGED:
                loader.onItemChanged(mItem);
                break;
            // DELETED lands here, the only constant not matched above.
            default:
                loader.onItemDeleted(mItem);
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MergeLogEntry)) return false;
        MergeLogEntry<?> that = (MergeLogEntry<?>) o;
        return mType == that.mType && (mItem != null ? mItem.equals(that.mItem) : that.mItem == null);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts that equals compares, so equal entries get equal hashes; a
        // null item adds 0.
        return 31 * mType.hashCode() + (mItem != null ? mItem.hashCode() : 0);
    }

    @Override
    public String toString() {
        return mType + " " + mItem;
    }
}
