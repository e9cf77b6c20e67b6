/*
 * Creates the app's three fixed notification channels when an instance is built, and a new-mail
 * channel for an account when asked, with its id made from the login. Creating and deleting happen
 * only on Android O and later. The getters return the ids on every version, so callers can hand
 * them to notification builders either way. Instances are obtained through the Locator in from.
 */
package ru.pelraro.util.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.my.mail.R;

import ru.pelraro.utils.Locator;

/**
 * The app's notification channels: one for mail being sent, one for account problems and one
 * for the new mail of each account (so each account's new-mail alerts can be set apart). Before
 * Android O there are no channels and only the ids are used.
 */
public class NotificationChannelsCompat {

    private static final String CHANNEL_SENDING = "sending";
    private static final String CHANNEL_ERRORS = "errors";
    private static final String CHANNEL_PROMO = "promo";
    private static final String CHANNEL_NEW_MESSAGES_PREFIX = "new_messages_";

    private final Context mContext;

    public NotificationChannelsCompat(Context context) {
        mContext = context.getApplicationContext();
        // Android treats creating a channel whose id already exists as an update of its name, so
        // running this on every construction does not add duplicate channels.
        createChannel(CHANNEL_SENDING, mContext.getString(R.string.notification_channel_sending),
                NotificationManager.IMPORTANCE_LOW);
        createChannel(CHANNEL_ERRORS, mContext.getString(R.string.notification_channel_errors),
                NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(CHANNEL_PROMO, mContext.getString(R.string.notification_channel_promo),
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannelsCompat from(Context context) {
        return Locator.from(context).locate(NotificationChannelsCompat.class);
    }

    public String getSendingChannelId() {
        return CHANNEL_SENDING;
    }

    public String getErrorChannelId() {
        return CHANNEL_ERRORS;
    }

    public String getPromoChannelId() {
        return CHANNEL_PROMO;
    }

    public String getNewMessageChannelId(String login) {
        // Example: the login "box1" gives the id "new_messages_box1"; the same login always maps
        // to the same channel.
        return CHANNEL_NEW_MESSAGES_PREFIX + login;
    }

    public void initNewMessageUserChannel(String login) {
        // The login is appended to the channel name so channels of several accounts can be told
        // apart in system settings. The high importance lets new-mail alerts make sound and pop
        // up.
        createChannel(getNewMessageChannelId(login),
                mContext.getString(R.string.notification_channel_new_messages) + " (" + login + ")",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public void deleteNewMessageUserChannel(String login) {
        // Without this check the call would fail below Android O, where NotificationManager has no
        // channel methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().deleteNotificationChannel(getNewMessageChannelId(login));
        }
    }

    private void createChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    private NotificationManager getManager() {
        // Only the O-guarded branches use the manager, so its channel methods are never reached on
        // older versions.
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
