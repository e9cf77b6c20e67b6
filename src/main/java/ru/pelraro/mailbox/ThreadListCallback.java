package ru.pelraro.mailbox;

/**
 * A list adapter whose selected items count toward the selection of the whole list.
 */
public interface ThreadListCallback {

    int getSelectedCount();
}
