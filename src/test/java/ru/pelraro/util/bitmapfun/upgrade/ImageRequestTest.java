/*
 * Checks the image cache request model and the decode sampler: how a request's cache key and file
 * name depend on its arguments, which sources are kept on disk with an expiry, how one row of the
 * cache table is read back into a request, and how BitmapSampler picks a sample size. Each test
 * builds its own inputs, so the tests share no state and can run in any order.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImageRequestTest {

    /**
     * An https address, so the second test treats it as a network image that is kept on disk.
     */
    private static final String URL = "https://avatar.test/get?email=a%40b.test&size=90";

    @Test
    public void sameUrlAtAnotherSizeOrForAnotherAccountIsAnotherCacheEntry() {
        // The key depends on the values passed and not on the instance: the same five arguments
        // give an equal key, while changing only the number (90 to 45) or both account arguments
        // gives a different key.
        ImageRequest avatar = new ImageRequest(URL, "me@b.test", "a@b.test", 90, "me@b.test");

        assertEquals(avatar.getKey(), new ImageRequest(URL, "me@b.test", "a@b.test", 90, "me@b.test").getKey());
        assertNotEquals(avatar.getKey(), new ImageRequest(URL, "me@b.test", "a@b.test", 45, "me@b.test").getKey());
        assertNotEquals(avatar.getKey(), new ImageRequest(URL, "you@b.test", "a@b.test", 90, "you@b.test").getKey());
        // The file name is always 32 lowercase hex characters, whatever characters the URL holds.
        assertTrue(avatar.getFileName().matches("[0-9a-f]{32}"));
    }

    @Test
    public void onlyNetworkImagesAreKeptOnDiskAndExpire() {
        assertFalse(new ImageRequest(URL).isMemoryOnly());
        assertTrue(new ImageRequest(URL).isExpiryEnabled());
        assertTrue(new ImageRequest("content://media/external/images/1").isMemoryOnly());

        // A null date counts as expired, so a request with no recorded date is treated as stale.
        assertTrue(ImageRequest.isExpired(null));
        assertTrue(ImageRequest.isExpired(new Date(System.currentTimeMillis() - 1000)));
        assertFalse(ImageRequest.isExpired(new Date(System.currentTimeMillis() + 60000)));
    }

    @Test
    public void cacheRowIsReadBackAsTheRequestItDescribes() {
        // The column names must match the ones fromCursor reads; is_local_avatar is stored as 1
        // and read back as true.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "url", "account", "avatar_email",
                "expired_date", "etag", "is_local_avatar", "max_age"});
        cursor.addRow(new Object[]{"/cache/ab12", URL, "me@b.test", "a@b.test", 5000L, "\"v1\"", 1, 3600L});
        // A new cursor sits before its first row, so it must be moved onto the row that fromCursor
        // reads.
        cursor.moveToFirst();

        ImageRequest request = ImageRequest.fromCursor(cursor, RuntimeEnvironment.getApplication());

        assertEquals("/cache/ab12", request.getPath());
        assertEquals("me@b.test", request.getAccount());
        assertEquals("a@b.test", request.getEmail());
        assertEquals(new Date(5000L), request.getExpiredDate());
        assertEquals("\"v1\"", request.getEtag());
        assertTrue(request.isLocalAvatar());
        // A request read back from a row reports expiry as disabled even though the row holds an
        // expiry date.
        assertFalse(request.isExpiryEnabled());
        assertEquals(3600L, request.getMaxAge());
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoThatStillCoversTheView() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;

        // Worked case: 1000x800 halved once is 500x400, and halved again is 250x200, which still
        // covers 200x200; a third halving gives 125x100, which is too small, so the result is 4.
        assertEquals(4, BitmapSampler.calculateInSampleSize(options, 200, 200));
        // At 800 the height is already below the requested 1000, so no downsampling is done and
        // the result is 1.
        assertEquals(1, BitmapSampler.calculateInSampleSize(options, 1000, 1000));
    }
}
