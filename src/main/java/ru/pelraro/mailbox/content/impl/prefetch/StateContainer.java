package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Holds the stack of prefetch states; the top one is active.
 */
public interface StateContainer {

    /**
     * Replaces the active state.
     */
    void nextState(PrefetcherState nextState);

    /**
     * Drops the active state, so the one below it becomes active again.
     */
    void nextState(MailboxContext mailboxContext);

    /**
     * Puts a state over the active one, which comes back when the new one is dropped.
     */
    void pushState(PrefetcherState newState);

    Mode getMode(MailboxContext mailboxContext);

    /**
     * Whether the lists of the mailbox show threads or single mails.
     */
    enum Mode {
        THREAD, MAIL
    }
}
