package ru.pelraro.mailapp.service.sendmessage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

/**
 * The buttons of a sending notification; each starts the send service with its action for the
 * message of the notification.
 */
public enum NotificationAction {

    CANCEL_WITH_EDIT("com.my.mail.EDIT_NEW_MAIL", R.string.notification_action_cancel_and_edit);

    private final String action;
    @StringRes
    private final int title;

    NotificationAction(String action, @StringRes int title) {
        this.action = action;
        this.title = title;
    }

    public NotificationCompat.Action create(Context context, NotificationHeader header, NotificationType type, int notificationId) {
        // Addressed by action within the app, as the sending snack bar starts the send service.
        Intent intent = new Intent(action)
                .setPackage(context.getPackageName())
                .putExtra("sending_message_id", header.getUniqMessageId())
                .putExtra("account", header.getLogin())
                .putExtra("params_id", header.getParamsId())
                .putExtra("notification_type", type)
                .putExtra("notification_id", notificationId);
        PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action(0, context.getString(title), pendingIntent);
    }
}
