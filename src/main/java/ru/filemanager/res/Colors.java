/*
 * Copies three color ids from the app's generated R class into constants of the same names.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's color resources.
 */
public final class Colors {

    public static final int folder_current_text = R.color.folder_current_text;
    public static final int folder_text = R.color.folder_text;
    public static final int thumb_background = R.color.thumb_background;

    /**
     * Holds only constants and is never instantiated.
     */
    private Colors() {
    }
}
