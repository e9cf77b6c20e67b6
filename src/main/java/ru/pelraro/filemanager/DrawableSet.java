package ru.pelraro.filemanager;

import android.graphics.drawable.Drawable;

/**
 * The gallery's themed pictures: the two icons and backgrounds of a cell (unselected, selected).
 */
public interface DrawableSet {

    Drawable getFirstIcon();

    Drawable getFirstBackground();

    Drawable getSecondIcon();

    Drawable getSecondBackground();

    /**
     * What a cell shows while its thumbnail loads: the unselected background.
     */
    default Drawable getPlaceholder() {
        return getFirstBackground();
    }
}
