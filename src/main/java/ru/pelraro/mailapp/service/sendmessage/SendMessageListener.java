package ru.pelraro.mailapp.service.sendmessage;

import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * The send service as the send queue sees it: shows and cancels the notifications of the
 * messages being sent, and tells which messages the user cancelled.
 */
public interface SendMessageListener {

    void showNotification(SendMessagePersistParamsImpl params, NotificationType notificationType, NotificationOptions notificationOptions);

    void cancelNotifications(String sendingMessageId, String login, boolean sameAsNotification, NotificationType... notificationTypes);

    boolean isCancelled(Long paramsId);

    default boolean isSendingCancelled(Long paramsId) {
        return isCancelled(paramsId);
    }
}
