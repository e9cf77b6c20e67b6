package ru.pelraro.filemanager.mediacursor;

import android.support.annotation.DrawableRes;

import com.my.mail.R;

/**
 * The kind of a file as the file browser draws it: each kind has its list icon.
 */
public enum FileType {
    IMAGE(R.drawable.ic_add_attach_picture),
    MEDIA(R.drawable.ic_media_icon),
    DOCUMENT(R.drawable.ic_add_attach_file),
    UNKNOWN(R.drawable.ic_file_unknown);

    @DrawableRes
    private final int iconRes;

    FileType(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }
}
