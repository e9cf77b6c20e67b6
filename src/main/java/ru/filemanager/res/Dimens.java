/*
 * Copies two dimen ids from the app's R class into constants of the same names.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's dimen resources.
 */
public final class Dimens {

    public static final int folder_column_width = R.dimen.folder_column_width;
    public static final int folder_dropdown_padding = R.dimen.folder_dropdown_padding;

    private Dimens() {
    }
}
