package ru.pelraro.ui;

import android.app.Activity;

/**
 * An activity that shows the title its content fragment gives (the mail lists' folder name).
 */
public interface ContentHost {

    /**
     * Shows the title in the host's action bar.
     */
    default void showTitle(String title) {
        ((Activity) this).setTitle(title);
    }
}
