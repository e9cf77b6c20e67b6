/*
 * Copies eight layout ids from the app's R class into constants of the same names; each value is
 * an R.layout id ready to inflate.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's layout resources.
 */
public final class Layouts {

    public static final int file_browser_fragment = R.layout.file_browser_fragment;
    public static final int file_item = R.layout.file_item;
    /**
     * Four folder layouts are named by thumb count, from one to four.
     */
    public static final int folder_four_thumbs = R.layout.folder_four_thumbs;
    public static final int folder_item = R.layout.folder_item;
    public static final int folder_one_thumb = R.layout.folder_one_thumb;
    public static final int folder_three_thumbs = R.layout.folder_three_thumbs;
    public static final int folder_two_thumbs = R.layout.folder_two_thumbs;
    public static final int gallery_folders = R.layout.gallery_folders;

    private Layouts() {
    }
}
