/*
 * Handles the share, copy and open broadcasts for a page link carried in the intent's data. Share
 * opens a chooser for a plain-text send, copy puts the link on the clipboard and confirms with a
 * toast, and open hands it to a viewing app. An intent with another action does nothing.
 */
package ru.pelraro.mailapp.chrometabs;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.my.mail.R;

/**
 * Serves the share, copy and open actions of the Custom Tab a link of a mail was opened in; the
 * tab puts the page's link into the intent's data.
 */
public class CustomTabsBroadcastReceiver extends BroadcastReceiver {

    static final String ACTION_SHARE = "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_share";
    static final String ACTION_COPY = "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_copy";
    static final String ACTION_OPEN = "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_open";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        // A missing or empty data string ends the broadcast before any action, so no empty link is
        // shared, copied or opened.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (ACTION_SHARE.equals(intent.getAction())) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, url);
            Intent chooser = Intent.createChooser(send, context.getString(R.string.share_title));
            // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start an activity from it; the open action below sets it for the same reason.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } else if (ACTION_COPY.equals(intent.getAction())) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is labelled with the copy action's string and holds the bare link as its
            // text.
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.action_copy_link), url));
            Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show();
        } else if (ACTION_OPEN.equals(intent.getAction())) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        }
    }
}
