package ru.pelraro.mailbox.cmd;

/**
 * A running send command as the send service sees it: the total size it will upload, for the
 * progress notification.
 */
public interface SendMailCallbackTarget {

    long getTotalSize();
}
