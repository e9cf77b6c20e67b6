package ru.pelraro.uikit.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * A bitmap drawable of a view's look: the view (laid out) is drawn once into a bitmap of its size.
 */
public class ViewBitmapDrawable extends BitmapDrawable {

    public ViewBitmapDrawable(Resources resources, View view) {
        super(resources, draw(view));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
