package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * Why a message goes to the server: sent now, saved as a draft, or sent at a scheduled time.
 */
public enum SendMessageReason {
    NEW_MAIL,
    DRAFT,
    SCHEDULE
}
