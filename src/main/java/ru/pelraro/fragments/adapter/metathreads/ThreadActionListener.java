package ru.pelraro.fragments.adapter.metathreads;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * Receives what the user does with a meta thread row: a tap, the quick actions and their
 * opening and closing.
 */
public interface ThreadActionListener {

    void onClick(MetaThread thread);

    void onMoveToBin(MetaThread thread);

    void onMarkRead(MetaThread thread);

    void onActionsOpened(MetaThread thread);

    void onActionsClosed(MetaThread thread);
}
