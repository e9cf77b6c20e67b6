package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.filemanager.drawable.LoadedBitmap;

/**
 * The gallery's thumbnail memory: loaded thumbnails by media id, bitmaps a new decode may reuse,
 * and the memory it may take.
 */
public interface MediaSource {

    BitmapDrawable getCachedDrawable(long mediaId);

    void put(long mediaId, LoadedBitmap bitmap);

    /**
     * A cached bitmap no longer shown that a decode with these options can draw into, or null.
     */
    Bitmap getBitmapForReuse(BitmapFactory.Options options);

    long getTotalBytes();
}
