package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.util.push.NotificationChannelsCompat;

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
    LOGOUT;

    /**
     * The notification of a message in this state. A SENDING notification shows the upload
     * progress, which the options carry in their title and message fields (max and current), and
     * reuses the options' builder when they have one.
     */
    public Notification buildNotification(Context context, NotificationHeader header, NotificationOptions options,
                                          int notificationId) {
        NotificationCompat.Builder builder = options.getBuilder();
        boolean newBuilder = builder == null;
        if (newBuilder) {
            builder = new NotificationCompat.Builder(context, NotificationChannelsCompat.from(context).getSendingChannelId());
        }
        builder.setSmallIcon(R.drawable.notification_handler);
        boolean draft = options.isDraft();
        switch (this) {
            case SENDING:
                builder.setContentTitle(context.getString(draft ? R.string.sending_draft : R.string.sending_message))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true);
                int max = options.getTitleResId();
                int progress = options.getMessageResId();
                if (max > 0) {
                    builder.setProgress(max, progress, false);
                } else {
                    builder.setProgress(0, 0, true);
                }
                break;
            case WAITING:
                builder.setContentTitle(context.getString(draft ? R.string.sending_draft : R.string.sending_message))
                        .setContentText(context.getString(draft ? R.string.no_internet_conection_draft
                                : R.string.no_internet_conection));
                break;
            case SENT:
                builder.setContentTitle(context.getString(draft ? R.string.saved_in_drafts : R.string.message_sent_successful))
                        .setAutoCancel(true);
                break;
            case ERROR:
            case SKIPPABLE_ERROR:
                String text = options.getErrorMessage();
                if (TextUtils.isEmpty(text) && options.isNoAuthError()) {
                    text = context.getString(R.string.notification_error_need_login);
                }
                builder.setContentTitle(context.getString(R.string.sending_error))
                        .setContentText(text);
                break;
            default:
                builder.setContentTitle(context.getString(R.string.notification_error_title));
                break;
        }
        // The cancel-and-edit button goes on every notification of a message still queued; a
        // builder handed over already has its own.
        if (newBuilder && this != SENT && this != LOGOUT) {
            builder.addAction(NotificationAction.CANCEL_WITH_EDIT.create(context, header, this, notificationId));
        }
        return builder.build();
    }
}
