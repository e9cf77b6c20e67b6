/*
 * Keeps, for each account, the list of new-mail pushes on show and rebuilds that account's
 * notification from the list whenever it changes. showNewMail and clearNotification edit the
 * lists, then postNewMail draws or cancels the notification under tag "new_mail" and an id from
 * the account's hash; refreshNotification redraws every account. Error and promo notifications
 * leave the map alone. The new-mail actions are pending intents to the mail service that carry the
 * account and the shown message ids.
 */
package ru.pelraro.util.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailapp.service.RemoteExecution;
import ru.pelraro.utils.Locator;

/**
 * Shows and clears the app's notifications: one new-mail notification per account, listing the
 * letters whose pushes arrived and are not seen yet (sender and subject hidden as the privacy
 * settings say), one notification per account for a problem that needs the user, and one per
 * promo push with a link.
 */
public class NotificationHandler {

    /**
     * Tags keep notifications apart that share an id: the new-mail and error notifications of one
     * account both use the account's hash and do not replace each other.
     */
    static final String TAG_NEW_MAIL = "new_mail";
    static final String TAG_ERROR = "error";
    static final String TAG_PROMO = "promo";
    private static final String PREF_PRIVACY_SUBJECT = "push_privacy_subject";
    private static final String PREF_PRIVACY_SENDER = "push_privacy_sender";
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    private final Context mContext;
    /**
     * Insertion-ordered, oldest push first in each list; it is read and changed only inside the
     * synchronized methods.
     */
    private final Map<String, List<NewMailPush>> mShownPushes = new LinkedHashMap<>();

    public NotificationHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NotificationHandler from(Context context) {
        return Locator.from(context).locate(NotificationHandler.class);
    }

    /**
     * Adds the letters of the pushes to the new-mail notifications of their accounts.
     */
    public synchronized void showNewMail(List<NewMailPush> pushes) {
        for (NewMailPush push : pushes) {
            List<NewMailPush> shown = mShownPushes.get(push.getProfileId());
            if (shown == null) {
                shown = new ArrayList<>();
                mShownPushes.put(push.getProfileId(), shown);
            }
            // contains goes by NewMailPush.equals, so a push delivered twice is counted once.
            if (!shown.contains(push)) {
                shown.add(push);
            }
        }
        // Posting waits until the whole batch is added, so each notification shows all of it; an
        // account with several pushes in the batch is posted once per push, each time with the
        // same list.
        for (NewMailPush push : pushes) {
            postNewMail(push.getProfileId());
        }
    }

    /**
     * Removes the letters the params name from the account's new-mail notification; the
     * notification goes away with its last letter.
     */
    public synchronized void clearNotification(ClearNotificationParams params) {
        List<NewMailPush> shown = mShownPushes.get(params.getAccount());
        if (shown != null) {
            Iterator<NewMailPush> iterator = shown.iterator();
            while (iterator.hasNext()) {
                if (params.matches(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        // Posts even when nothing matched; an account with no list left gets its notification
        // cancelled by postNewMail.
        postNewMail(params.getAccount());
    }

    /**
     * Shows the new-mail notifications again, for example after the privacy settings changed.
     */
    public synchronized void refreshNotification() {
        for (String account : mShownPushes.keySet()) {
            postNewMail(account);
        }
    }

    public void showErrorNotification(String title, String message, String account, long folderId) {
        Notification notification = new NotificationCompat.Builder(mContext,
                NotificationChannelsCompat.from(mContext).getErrorChannelId())
                .setSmallIcon(R.drawable.notification_handler)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(createOpenAppIntent())
                .build();
        // The id comes from the account, so a newer error for the same account replaces the older
        // one, and clearErrorNotification cancels it by the same tag and id.
        NotificationManagerCompat.from(mContext).notify(TAG_ERROR, idOf(account), notification);
    }

    /**
     * Shows a promo push: its title and text; tapped, it sends the "open push URL" broadcast with
     * the push's link, its type and its data as the extras of what opens.
     */
    public void showPushUrl(Map<String, String> data) {
        // Every data entry is copied, so what the link opens gets the whole push, not just the url
        // and type.
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        Intent intent = new Intent(mContext.getString(R.string.action_open_push_url))
                .setPackage(mContext.getPackageName())
                .putExtra(PushUrlReceiver.EXTRA_PUSH_URL, data.get("url"))
                .putExtra(PushUrlReceiver.EXTRA_PUSH_MESSAGE_TYPE, data.get("type"))
                .putExtra(PushUrlReceiver.EXTRA_INTENT_EXTRAS, extras);
        Notification notification = new NotificationCompat.Builder(mContext,
                NotificationChannelsCompat.from(mContext).getPromoChannelId())
                .setSmallIcon(R.drawable.notification_handler)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(mContext, data.get("url").hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        NotificationManagerCompat.from(mContext).notify(TAG_PROMO, data.get("url").hashCode(), notification);
    }

    public void clearErrorNotification(String account) {
        NotificationManagerCompat.from(mContext).cancel(TAG_ERROR, idOf(account));
    }

    private void postNewMail(String account) {
        List<NewMailPush> shown = mShownPushes.get(account);
        // The notification goes away with its last letter here: the empty or missing list drops
        // the account from the map and cancels its notification.
        if (shown == null || shown.isEmpty()) {
            mShownPushes.remove(account);
            NotificationManagerCompat.from(mContext).cancel(TAG_NEW_MAIL, idOf(account));
            return;
        }
        // The last pushes added are the newest; their time and subject stand for the whole
        // notification.
        NewMailPush latest = shown.get(shown.size() - 1);
        boolean hideSender = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PREF_PRIVACY_SENDER, false);
        boolean hideSubject = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PREF_PRIVACY_SUBJECT, false);
        // One letter with the sender shown gives the sender as the title; two letters, or a hidden
        // sender, give the count string filled with, for example, 2.
        String title = shown.size() > 1 || hideSender
                ? mContext.getString(R.string.notification_new_mail_count, shown.size())
                : latest.getSender();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                NotificationChannelsCompat.from(mContext).getNewMessageChannelId(account))
                .setSmallIcon(R.drawable.notification_handler)
                .setContentTitle(title)
                .setSubText(account)
                .setNumber(shown.size())
                .setWhen(latest.getTimestamp())
                .setAutoCancel(true)
                .setContentIntent(createOpenAppIntent());
        // With the subject hidden the content text stays unset, so only the title and the account
        // show.
        if (!hideSubject) {
            builder.setContentText(latest.getSubject());
        }
        addActions(builder, account, shown);
        NotificationManagerCompat.from(mContext).notify(TAG_NEW_MAIL, idOf(account), builder.build());
    }

    /**
     * The quick actions on the shown letters, each run by the mail service: mark read and delete
     * on the phone, a reply (typed or spoken) to a single letter; flag, spam and archive on a
     * watch too.
     */
    private void addActions(NotificationCompat.Builder builder, String account, List<NewMailPush> shown) {
        // Ids in list order; every action carries all of them, so it acts on every letter shown.
        String[] mails = new String[shown.size()];
        for (int i = 0; i < mails.length; i++) {
            mails[i] = shown.get(i).getMessageId();
        }
        builder.addAction(createAction(R.string.notification_action_mark_read, RemoteExecution.MARK_READ, account, mails));
        builder.addAction(createAction(R.string.notification_action_delete, RemoteExecution.REMOVE, account, mails));
        // Reply is offered only for a single letter. Its pending intent must be mutable so the
        // system can add the typed or spoken text under EXTRA_VOICE_REPLY.
        if (mails.length == 1) {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.notification_handler,
                    mContext.getString(R.string.notification_action_reply),
                    createServiceIntent(RemoteExecution.REPLY, account, mails, PendingIntent.FLAG_MUTABLE))
                    .addRemoteInput(new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                            .setLabel(mContext.getString(R.string.notification_action_reply)).build())
                    .build());
        }
        // These actions go through the wearable extender, which only a watch reads.
        builder.extend(new NotificationCompat.WearableExtender()
                .addAction(createAction(R.string.notification_action_flag, RemoteExecution.MARK_FLAG, account, mails))
                .addAction(createAction(R.string.notification_action_spam, RemoteExecution.MARK_SPAM, account, mails))
                .addAction(createAction(R.string.notification_action_archive, RemoteExecution.ARCHIVE, account, mails)));
    }

    private NotificationCompat.Action createAction(int title, RemoteExecution execution, String account, String[] mails) {
        return new NotificationCompat.Action(R.drawable.notification_handler, mContext.getString(title),
                createServiceIntent(execution, account, mails, PendingIntent.FLAG_IMMUTABLE));
    }

    private PendingIntent createServiceIntent(RemoteExecution execution, String account, String[] mails, int mutability) {
        Intent intent = new Intent(execution.getAction())
                .setClass(mContext, MailServiceImpl.class)
                .putExtra("account", account)
                .putExtra("mails", mails);
        // The request code is the action plus the account, so actions of different kinds or
        // accounts never share a pending intent. The same action for the same account reuses one,
        // and FLAG_UPDATE_CURRENT swaps in the current ids: after a second letter, mark read
        // carries both.
        int requestCode = (execution.getAction() + account).hashCode();
        return PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutability);
    }

    private PendingIntent createOpenAppIntent() {
        // An app without a launcher activity has no launch intent; the fallback is a main intent
        // limited to this package.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(mContext.getPackageName());
        }
        // Every open-app intent uses request code 0 and the same target, so updating the shared
        // pending intent changes nothing.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int idOf(String account) {
        // A null account maps to 0. String.hashCode is fixed by the language, so an account keeps
        // its id across calls and process restarts.
        return account == null ? 0 : account.hashCode();
    }
}
