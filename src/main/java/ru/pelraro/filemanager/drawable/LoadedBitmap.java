package ru.pelraro.filemanager.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A decoded image with the orientation (degrees, from its EXIF data) it has to be turned by to
 * be shown upright.
 */
public class LoadedBitmap extends BitmapDrawable {

    private final int orientation;

    public LoadedBitmap(Resources resources, Bitmap bitmap, int orientation) {
        super(resources, bitmap);
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
