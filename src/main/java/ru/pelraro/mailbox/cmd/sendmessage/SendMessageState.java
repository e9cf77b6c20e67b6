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
    SENDING_EXCEPTION_ERROR
}
