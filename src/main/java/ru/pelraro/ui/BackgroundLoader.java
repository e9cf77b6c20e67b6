/*
 * Same shape as BackgroundImageLoader: construction goes only through create(), and load() just
 * calls the inherited apply(), so all the background work happens in PictureBackground.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.widget.ImageView;

/**
 * The background picture put into an image view, as BackgroundLoader.create(...).load() reads.
 */
public class BackgroundLoader extends PictureBackground {

    private BackgroundLoader(Context context, ImageView view, @ColorRes int colorRes) {
        super(context, view, colorRes);
    }

    public static BackgroundLoader create(Context context, ImageView view, @ColorRes int colorRes) {
        return new BackgroundLoader(context, view, colorRes);
    }

    public void load() {
        apply();
    }
}
