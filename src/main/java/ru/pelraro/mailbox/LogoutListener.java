package ru.pelraro.mailbox;

/**
 * Told how many list items are selected whenever the selection of a mail list changes, so the
 * screen can enter or leave edit mode.
 */
public interface LogoutListener {

    void onSelectionCountChanged(int oldCount, int newCount);
}
