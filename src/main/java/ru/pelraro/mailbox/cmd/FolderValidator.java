package ru.pelraro.mailbox.cmd;

/**
 * A stored mail item whose read and flag marks the mark operations change, each kept in a column
 * the item names.
 */
public interface FolderValidator extends Flaggable, ReadMarkable {
}
