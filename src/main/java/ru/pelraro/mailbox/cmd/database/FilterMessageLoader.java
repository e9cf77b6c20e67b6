package ru.pelraro.mailbox.cmd.database;

/**
 * Keeps a filtered view of the items of a container up to date with the changes a merge made to
 * the stored items; the changes of one merge come between {@link #beginUpdate()} and
 * {@link #endUpdate()}.
 */
public interface FilterMessageLoader<T> {

    void beginUpdate();

    void onItemAdded(T item);

    void onItemChanged(T item);

    void onItemDeleted(T item);

    void endUpdate();
}
