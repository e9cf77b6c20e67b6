/*
 * Copies twenty view ids from the app's R class into constants of the same names and values. Views
 * are looked up by these ints, so each one must stay equal to the R id it copies.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's id resources.
 */
public final class Ids {

    public static final int check_container = R.id.check_container;
    public static final int dropdown_item_icon = R.id.dropdown_item_icon;
    public static final int dropdown_item_name = R.id.dropdown_item_name;
    public static final int empty_view = R.id.empty_view;
    public static final int file_details = R.id.file_details;
    public static final int file_icon = R.id.file_icon;
    public static final int file_list = R.id.file_list;
    public static final int file_name = R.id.file_name;
    public static final int folder_check = R.id.folder_check;
    public static final int folder_icon = R.id.folder_icon;
    public static final int folder_name = R.id.folder_name;
    public static final int folders_list = R.id.folders_list;
    public static final int selected_count = R.id.selected_count;
    public static final int spinner_item_icon = R.id.spinner_item_icon;
    public static final int spinner_item_name = R.id.spinner_item_name;
    /**
     * There are four thumbnail ids. They are declared alphabetically (first, fourth, second,
     * third), not in slot order.
     */
    public static final int thumb_first = R.id.thumb_first;
    public static final int thumb_fourth = R.id.thumb_fourth;
    public static final int thumb_second = R.id.thumb_second;
    public static final int thumb_third = R.id.thumb_third;
    public static final int total_count = R.id.total_count;

    /**
     * Holds only constants and is never instantiated.
     */
    private Ids() {
    }
}
