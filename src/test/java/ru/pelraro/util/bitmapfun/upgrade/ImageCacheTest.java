/*
 * Builds an ImageCache over an "images" directory under the app's cache dir, with the image cache
 * provider registered first and init called before any use. Each test puts 4 by 4 bitmaps for
 * requests whose expiry is a minute ahead or a minute behind, then reads them back by key as
 * CachedLoadResult and checks the expired flag. clearDisk and invalidateEntry are checked for what
 * a read by key returns afterwards.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

/**
 * The disk part of the image cache: an image put for a request is read back by its key, stale
 * once its date has passed, and gone after the disk is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private Application app;
    private ImageCache cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ImageCacheProvider.class, ImageCacheProvider.AUTHORITY);
        // The size limit is 1 << 20, that is 1048576.
        cache = new ImageCache(new ImageCache.CacheConfig(app, new File(app.getCacheDir(), "images"), 1 << 20));
        cache.init(app);
    }

    @Test
    public void storedImageIsReadBackFreshThenStaleAndGoneAfterClear() {
        ImageRequest fresh = request("https://avatar.test/a", new Date(System.currentTimeMillis() + 60000));
        ImageRequest stale = request("https://avatar.test/b", new Date(System.currentTimeMillis() - 60000));
        cache.putBitmap(fresh, drawable(), app, null);
        cache.putBitmap(stale, drawable(), app, null);

        // A read by key returns a CachedLoadResult, which carries the expired flag.
        ImageCache.CachedLoadResult read = (ImageCache.CachedLoadResult) cache.get(fresh.getKey());
        assertNotNull(read);
        assertFalse(read.isExpired());
        // A past expiry still reads back, only flagged as expired.
        assertTrue(((ImageCache.CachedLoadResult) cache.get(stale.getKey())).isExpired());

        // After the disk is cleared, a read by key finds nothing.
        cache.clearDisk();
        assertNull(cache.get(fresh.getKey()));
    }

    @Test
    public void invalidatedEntryIsStaleAndMemoryEntryDropped() {
        ImageRequest request = request("https://avatar.test/c", new Date(System.currentTimeMillis() + 60000));
        cache.putBitmap(request, drawable(), app, null);
        // Puts a memory entry too, so invalidateEntry has one to drop.
        cache.put(request.getKey(), drawable(), request.getExpiredDate());

        cache.invalidateEntry(request);

        assertNull(cache.getFromMemory(request.getKey()));
        // The disk entry stays readable but is now flagged as expired.
        assertTrue(((ImageCache.CachedLoadResult) cache.get(request.getKey())).isExpired());
    }

    private static ImageRequest request(String url, Date expiredDate) {
        // Size 4 matches the 4 by 4 bitmaps stored for it.
        ImageRequest request = new ImageRequest(url, "user@test.ru", "friend@test.ru", 4, null);
        request.setExpiredDate(expiredDate);
        return request;
    }

    private BitmapDrawable drawable() {
        return new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }
}
