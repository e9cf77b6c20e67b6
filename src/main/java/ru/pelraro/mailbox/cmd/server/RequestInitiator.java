package ru.pelraro.mailbox.cmd.server;

/**
 * Who asked for a request: the user (e.g. pull to refresh), the app on its own, or a background
 * job.
 */
public enum RequestInitiator {
    BACKGROUND,
    MANUAL,
    STANDARD
}
