package ru.pelraro.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.text.TextUtils;

/**
 * While a mail is read, text copied from its HTML body goes to the clipboard as plain text, so
 * pasting it elsewhere does not bring the mail's formatting along.
 */
public class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {

    private final ClipboardManager mClipboardManager;

    public ClipboardChangeListener(ClipboardManager clipboardManager) {
        mClipboardManager = clipboardManager;
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = mClipboardManager.getPrimaryClip();
        // Only an HTML clip is replaced; the plain one put back does not come here again.
        if (clip == null || clip.getItemCount() == 0
                || !clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
            return;
        }
        CharSequence text = clip.getItemAt(0).getText();
        if (!TextUtils.isEmpty(text)) {
            mClipboardManager.setPrimaryClip(ClipData.newPlainText(clip.getDescription().getLabel(), text.toString()));
        }
    }
}
