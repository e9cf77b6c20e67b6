package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import ru.pelraro.util.DecodeBitmapFileMemoryError;

/**
 * Decodes images down-sampled to the size they are shown at.
 */
public final class BitmapSampler {

    private BitmapSampler() {
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers the requested
     * size; running out of memory is reported as a {@link DecodeBitmapFileMemoryError.HolderException}.
     */
    @Nullable
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            throw new DecodeBitmapFileMemoryError.HolderException(new DecodeBitmapFileMemoryError.Builder(path, e));
        }
    }

    /**
     * The largest power of two by which both sides of the image can be divided and still be at
     * least the requested size; 1 when the image is not bigger than that.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
