/*
 * Wraps PictureBackground behind a static factory, since the constructor is private. Its load()
 * only delegates to the inherited apply(), so callers build and apply the background in one chain.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.widget.ImageView;

/**
 * The background picture put into an image view, as BackgroundImageLoader.create(...).load() reads.
 */
public class BackgroundImageLoader extends PictureBackground {

    private BackgroundImageLoader(Context context, ImageView view, @ColorRes int colorRes) {
        super(context, view, colorRes);
    }

    public static BackgroundImageLoader create(Context context, ImageView view, @ColorRes int colorRes) {
        return new BackgroundImageLoader(context, view, colorRes);
    }

    public void load() {
        apply();
    }
}
