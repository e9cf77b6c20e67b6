/*
 * Callbacks for mailbox list loading, paging, selection changes, refresh and start, on top of the
 * adapter's save-state listener.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.AdapterListeners;

public interface MailboxListener extends AdapterListeners.SaveStateListener {

    void onLoadStarted();

    void onPageChanged(int position);

    void onLoadFinished();

    void onSelectAll();

    void onClearSelection();

    void refresh();

    void start();

}
