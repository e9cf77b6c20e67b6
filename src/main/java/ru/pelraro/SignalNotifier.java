/*
 * Shows the current connection quality as a persistent notification on the sending channel. Every
 * quality change posts a notification whose icon and label match the level, with id and title
 * taken from the SignalIndicatorNotifier. Every level uses the notifier's id, so each post
 * replaces the previous one, and cancelNotification removes it by that same id.
 */
package ru.pelraro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.mail.R;

import ru.pelraro.ConnectionClassSource.ConnectionClassListener;
import ru.pelraro.util.push.NotificationChannelsCompat;

public class SignalNotifier implements ConnectionClassListener {

    public static SignalNotifier create(Context context, SignalIndicatorManager.SignalIndicatorNotifier signalIndicatorNotifier) {
        return new SignalNotifier(context, signalIndicatorNotifier);
    }

    private final Context context;
    private final SignalIndicatorManager.SignalIndicatorNotifier notifier;

    private SignalNotifier(Context context, SignalIndicatorManager.SignalIndicatorNotifier signalIndicatorNotifier) {
        this.context = context;
        this.notifier = signalIndicatorNotifier;
    }

    public void cancelNotification() {
        notificationManager(context).cancel(notifier.getId());
    }

    private NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onConnectionClassChanged(ConnectionQuality connectionQuality) {
        SignalNotificationData signalData = signalInfoFor(connectionQuality);
        String channelId = NotificationChannelsCompat.from(context).getSendingChannelId();
        Notification n = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(signalData.getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(signalData.getIcon())
                .setContentText(signalData.getText())
                .build();
        // The flags are ORed into the built notification, making it ongoing and not removable by
        // the user's clear action; only cancelNotification takes it down.
        n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager(context).notify(signalData.getId(), n);
    }

    /**
     * Protected, so subclasses can change the mapping. The cases differ only in icon and label;
     * UNKNOWN falls to default. A null quality throws NullPointerException at the switch.
     */
    protected SignalNotificationData signalInfoFor(ConnectionQuality connectionQuality) {
        SignalNotificationData signalData;
        switch (connectionQuality) {
            case EXCELLENT:
                signalData = new SignalNotificationData(notifier.getId(), R.drawable.signal_level_excellent, "Excellent", notifier.getTitle());
                break;
            case GOOD:
                signalData = new SignalNotificationData(notifier.getId(), R.drawable.signal_level_good, "Good", notifier.getTitle());
                break;
            case MODERATE:
                signalData = new SignalNotificationData(notifier.getId(), R.drawable.signal_level_moderate, "Moderate", notifier.getTitle());
                break;
            case POOR:
                signalData = new SignalNotificationData(notifier.getId(), R.drawable.signal_level_poor, "Poor", notifier.getTitle());
                break;
            default:
                signalData = new SignalNotificationData(notifier.getId(), R.drawable.signal_level_unknown, "Unknown", notifier.getTitle());
                break;
        }
        return signalData;
    }
}
