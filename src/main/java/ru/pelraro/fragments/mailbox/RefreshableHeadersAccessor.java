package ru.pelraro.fragments.mailbox;

/**
 * A headers accessor that can show its stored headers again, as after a sync that changed them.
 */
public interface RefreshableHeadersAccessor extends MailboxListener {

    void reloadHeaders();
}
