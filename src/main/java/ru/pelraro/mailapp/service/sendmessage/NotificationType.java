package ru.pelraro.mailapp.service.sendmessage;

/**
 * The state of a message being sent, as its notification and the snack bar show it. The
 * notification id of a message is made from its id and this type, so each state has its own
 * notification.
 */
public enum NotificationType {
    WAITING,
    SENDING,
    SENT,
    ERROR,
    SKIPPABLE_ERROR,
    LOGOUT
}
