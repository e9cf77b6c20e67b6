package ru.pelraro.filemanager.loaders;

import android.graphics.Bitmap;

/**
 * Changes a decoded thumbnail (for example crops it) before it is cached and shown.
 */
public interface BitmapTransformer {

    Bitmap transform(Bitmap bitmap, int width, int height);
}
