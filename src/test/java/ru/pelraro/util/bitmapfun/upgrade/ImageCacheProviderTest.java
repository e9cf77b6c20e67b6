/*
 * Registers ImageCacheProvider under its authority and works it through the application's
 * ContentResolver, as the cache commands do. store inserts one row per image request with a fixed
 * expiry of 5000, and byKey reads a row back by appending the request's key to the content URI.
 * The tests then check that a second store of a key leaves one row, and that rows go away by file
 * path, by URI path or by account.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image cache rows as the cache commands use them: one row per image key (a second store of
 * the key replaces it), read back by key, removed by file path or by account.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ImageCacheProvider.class, ImageCacheProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Key, URL and account come from the request; path and etag are given, so two stores of one
     * request can differ.
     */
    private void store(ImageRequest request, String path, String etag) {
        ContentValues values = new ContentValues();
        values.put(ImageCacheProvider.COLUMN_KEY, request.getKey());
        values.put(ImageRequest.COLUMN_PATH, path);
        values.put(ImageRequest.COLUMN_URL, request.getUrl());
        values.put(ImageRequest.COLUMN_ACCOUNT, request.getAccount());
        values.put(ImageRequest.COLUMN_ETAG, etag);
        values.put(ImageRequest.COLUMN_EXPIRED_DATE, 5000L);
        resolver.insert(ImageRequest.CONTENT_URI, values);
    }

    /**
     * The key goes in as a path segment; four columns are asked for, two of which the tests read.
     */
    private Cursor byKey(String key) {
        return resolver.query(ImageRequest.CONTENT_URI.buildUpon().appendPath(key).build(),
                new String[]{"expired_date", "etag", "is_local_avatar", "max_age"}, null, null, null);
    }

    @Test
    public void storingAKeyAgainReplacesItsRow() {
        ImageRequest request = new ImageRequest("https://avatars.example.test/a.png", "a@example.test", "b@example.test", 64, null);
        // Same request twice, so both rows share a key.
        store(request, "/cache/a", "v1");
        store(request, "/cache/a2", "v2");

        try (Cursor cursor = byKey(request.getKey())) {
            // One row, with the second store's etag.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("v2", cursor.getString(cursor.getColumnIndex("etag")));
            assertEquals(5000L, cursor.getLong(cursor.getColumnIndex("expired_date")));
        }
    }

    @Test
    public void rowsAreRemovedByFilePathOrByAccount() {
        ImageRequest first = new ImageRequest("https://avatars.example.test/1.png", "a@example.test", null, 64, null);
        ImageRequest second = new ImageRequest("https://avatars.example.test/2.png", "b@example.test", null, 64, null);
        store(first, "/cache/1", null);
        store(second, "/cache/2", null);

        // A selection on the path column removes only the first image's row.
        assertEquals(1, resolver.delete(ImageRequest.CONTENT_URI, "_data = ?", new String[]{"/cache/1"}));
        try (Cursor cursor = byKey(first.getKey())) {
            assertFalse(cursor.moveToFirst());
        }

        // appendPath encodes the slashes, so "/cache/2" is one segment; the call removes the
        // second image's row.
        assertEquals(1, resolver.delete(ImageRequest.CONTENT_URI.buildUpon().appendPath("/cache/2").build(), null, null));
        // Zero: the account's only row is already gone.
        assertEquals(0, resolver.delete(ImageRequest.CONTENT_URI, "account = ?", new String[]{"b@example.test"}));
    }
}
