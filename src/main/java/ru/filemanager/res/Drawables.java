/*
 * Copies two drawable ids from the app's R class into constants of the same names.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's drawable resources.
 */
public final class Drawables {

    public static final int ic_file_unknown = R.drawable.ic_file_unknown;
    public static final int ic_home_up = R.drawable.ic_home_up;

    private Drawables() {
    }
}
