package ru.pelraro.fragments.mailbox;

/**
 * A compose screen that builds its message body from the message it was opened for (a reply, a
 * forward, a reopened message).
 */
public interface SetUpFactory {
}
