package ru.pelraro.mediabrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import ru.pelraro.filemanager.MediaSource;
import ru.pelraro.filemanager.drawable.LoadedBitmap;

/**
 * The gallery's thumbnails by media id, the least recently shown dropped first once they take
 * more than the given bytes. Bitmaps are not handed out for reuse.
 */
public class ThumbnailMemoryCache implements MediaSource {

    private final LruCache<Long, LoadedBitmap> cache;

    public ThumbnailMemoryCache(long maxBytes) {
        cache = new LruCache<Long, LoadedBitmap>((int) Math.min(Integer.MAX_VALUE, maxBytes)) {
            @Override
            protected int sizeOf(Long key, LoadedBitmap value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    @Override
    public BitmapDrawable getCachedDrawable(long mediaId) {
        return cache.get(mediaId);
    }

    @Override
    public void put(long mediaId, LoadedBitmap bitmap) {
        cache.put(mediaId, bitmap);
    }

    @Override
    public Bitmap getBitmapForReuse(BitmapFactory.Options options) {
        return null;
    }

    @Override
    public long getTotalBytes() {
        return cache.size();
    }
}
