package ru.pelraro.mailbox.content;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.my.mail.R;

/**
 * The kind of an attachment as the attachment views draw it: a type icon (0 for none, where the
 * bare extension is shown instead), the background behind the icon and the background of the
 * file-name block under it.
 */
public enum FileType {
    IMAGE(R.drawable.ic_add_attach_picture, R.color.attach_type_image, R.color.attach_type_image_info),
    MEDIA(R.drawable.ic_media_icon, R.color.attach_type_media, R.color.attach_type_media_info),
    DOCUMENT(R.drawable.ic_add_attach_file, R.color.attach_type_document, R.color.attach_type_document_info),
    ARCHIVE(R.drawable.ic_folder_archive, R.color.attach_type_archive, R.color.attach_type_archive_info),
    UNKNOWN(0, R.color.attach_type_unknown, R.color.attach_type_unknown_info);

    @DrawableRes
    private final int res;
    @ColorRes
    private final int background;
    @ColorRes
    private final int textInfoBackground;

    FileType(@DrawableRes int res, @ColorRes int background, @ColorRes int textInfoBackground) {
        this.res = res;
        this.background = background;
        this.textInfoBackground = textInfoBackground;
    }

    @DrawableRes
    public int getRes() {
        return res;
    }

    @ColorRes
    public int getBackground() {
        return background;
    }

    @ColorRes
    public int getTextInfoBackground() {
        return textInfoBackground;
    }
}
