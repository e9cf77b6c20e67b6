package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * The image cache as the cache commands ({@code mailbox.cmd.cache}) see it: a memory part and a
 * disk part whose entries are described by {@link ImageRequest} rows. Every call runs on the
 * "CACHE_IO" executor.
 */
public interface BitmapCache {

    void init(Context context);

    void flush(Context context);

    @Nullable
    Entry get(String key);

    void putBitmap(ImageRequest request, BitmapDrawable bitmap, Context context, @Nullable File source);

    /**
     * Drops the entry from memory and disk.
     */
    void removeEntry(ImageRequest request);

    /**
     * Marks the entry stale so the next load fetches it again.
     */
    void invalidateEntry(ImageRequest request);

    boolean deleteFile(String path);

    /**
     * Removes disk files no longer described by any entry.
     */
    void cleanup();

    void clearMemory();

    void clearDisk() throws IOException;

    /**
     * A bitmap read back from the disk cache.
     */
    interface Entry {
    }
}
