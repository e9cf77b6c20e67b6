package ru.pelraro.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.widget.ImageView;

/**
 * The background picture put into an image view, as BackgroundTinter.tint(...).apply() reads.
 */
public class BackgroundTinter {

    private BackgroundTinter() {
    }

    public static PictureBackground tint(Context context, ImageView view, @ColorRes int colorRes) {
        return PictureBackground.from(context, view, colorRes);
    }
}
