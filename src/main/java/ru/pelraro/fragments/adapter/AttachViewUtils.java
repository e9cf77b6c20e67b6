package ru.pelraro.fragments.adapter;

import android.view.View;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Checks on attach cards bound by AttachmentViewBinder.
 */
public final class AttachViewUtils {

    private AttachViewUtils() {
    }

    /**
     * True when the card is laid out with a size and still shows this attachment (the binder tags
     * each card with the hash of the attachment it bound), so it can be drawn as the start of an
     * animation.
     */
    public static boolean isAttachViewVisible(View view, AttachInformation attach) {
        return view != null && attach != null && view.getWidth() > 0 && view.getHeight() > 0
                && Integer.valueOf(attach.hashCode()).equals(view.getTag(R.id.attach_hash_tag));
    }
}
