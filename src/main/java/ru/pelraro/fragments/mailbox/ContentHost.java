/*
 * Holds a label resource, a text and a toast resource. copyToClipboard puts the text on the system
 * clipboard as plain text under the resolved label, then shows the toast briefly.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * A text to copy to the clipboard under a label, with the toast that confirms it.
 */
public class ContentHost {

    @StringRes
    private final int labelRes;
    private final String text;
    @StringRes
    private final int toastRes;

    public ContentHost(@StringRes int labelRes, String text, @StringRes int toastRes) {
        this.labelRes = labelRes;
        this.text = text;
        this.toastRes = toastRes;
    }

    public void copyToClipboard(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is resolved from the activity's resources at copy time rather than at
        // construction, so the holder keeps no context of its own.
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(labelRes), text));
        Toast.makeText(activity, toastRes, Toast.LENGTH_SHORT).show();
    }
}
