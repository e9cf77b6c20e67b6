/*
 * Clears both the error notification and the new-mail notifications for the profile's login when
 * notified of a logout.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

/**
 * Removes the new-mail and error notifications of an account whose session ended.
 */
public class NotificationCleanerLogoutObserver implements AuthAccessProcessor.LogoutObserver {

    @Override
    public void onLogout(Context context, MailboxProfile profile) {
        NotificationHandler notificationHandler = NotificationHandler.from(context);
        notificationHandler.clearErrorNotification(profile.getLogin());
        // The builder receives only the login, so the clearing is keyed by the account's login.
        notificationHandler.clearNotification(new ClearNotificationParams.Builder(profile.getLogin()).build());
    }
}
