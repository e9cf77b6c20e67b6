package ru.pelraro.mailbox.cmd;

/**
 * A command that can tell whether its work already took effect on the server, even when it did
 * not end OK (so it must not be sent again).
 */
public interface NavigationHost {

    boolean isAlreadyDone();
}
