package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * The state of a queued outgoing message: being edited, being sent, or the failure that stopped
 * it.
 */
public enum SendMessageState {
    EDIT,
    SENDING,
    SERVER_ERROR,
    NO_AUTH_ERROR,
    BAD_MESSAGE_ERROR,
    SENDING_EXCEPTION_ERROR;

    /**
     * Whether the queue goes on past a message in this state: a server, sign-in or bad-message
     * failure, which the user settles from its notification.
     */
    public boolean isSkippable() {
        return this == SERVER_ERROR || this == NO_AUTH_ERROR || this == BAD_MESSAGE_ERROR;
    }
}
