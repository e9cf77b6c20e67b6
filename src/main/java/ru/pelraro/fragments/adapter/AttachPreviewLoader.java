package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

/**
 * Loads the preview of an attachment that has one (a picture) at the card's size; attachments
 * without a preview keep their type icon.
 */
public class AttachPreviewLoader {

    private final MailImageLoader imageLoader;

    public AttachPreviewLoader(MailImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void load(AttachInformation attach, PreviewLoadCallback callback, Context context, int height, int maxWidth) {
        if (attach.hasThumbnail()) {
            imageLoader.loadFromUri(attach.getUri(), callback, maxWidth, height, context);
        }
    }
}
