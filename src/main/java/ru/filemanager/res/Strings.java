/*
 * Copies four string resource ids, not the strings themselves, from the app's R class; use
 * Context.getString to get the text.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's string resources.
 */
public final class Strings {

    public static final int all_media = R.string.all_media;
    public static final int camera = R.string.camera;
    public static final int folders_title = R.string.folders_title;
    public static final int selected_count_separator = R.string.selected_count_separator;

    private Strings() {
    }
}
