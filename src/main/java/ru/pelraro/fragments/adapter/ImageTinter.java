package ru.pelraro.fragments.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;

/**
 * Tints the background of an image view (the plate behind an avatar) with one color; the
 * background is mutated first, so other views sharing the drawable keep their color.
 */
public class ImageTinter {

    private final ImageView view;
    private final int color;

    private ImageTinter(ImageView view, int color) {
        this.view = view;
        this.color = color;
    }

    public static ImageTinter of(ImageView view, int color) {
        return new ImageTinter(view, color);
    }

    public void apply() {
        Drawable background = view.getBackground();
        if (background != null) {
            Drawable tinted = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(tinted, color);
            view.setBackground(tinted);
        }
    }
}
