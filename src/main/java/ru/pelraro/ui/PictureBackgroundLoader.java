/*
 * Gives the background picture a create-and-load spelling: create builds the same object as
 * PictureBackground.setup, and load runs apply, which shows the picture or the colour until the
 * picture arrives.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.widget.ImageView;

/**
 * The background picture put into an image view, as PictureBackgroundLoader.create(...).load() reads.
 */
public class PictureBackgroundLoader extends PictureBackground {

    private PictureBackgroundLoader(Context context, ImageView view, @ColorRes int colorRes) {
        super(context, view, colorRes);
    }

    public static PictureBackgroundLoader create(Context context, ImageView view, @ColorRes int colorRes) {
        return new PictureBackgroundLoader(context, view, colorRes);
    }

    public void load() {
        apply();
    }
}
