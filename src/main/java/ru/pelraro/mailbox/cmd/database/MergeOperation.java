package ru.pelraro.mailbox.cmd.database;

/**
 * One change a merge made to the stored items, replayed onto a {@link FilterMessageLoader}.
 */
public interface MergeOperation<T> {

    void applyTo(FilterMessageLoader<T> loader);
}
