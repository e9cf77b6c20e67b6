/*
 * Registers a fake media provider under the MediaStore authority and asks the source from
 * ThumbSourceFactory for thumbnails. The tests check how cursor rows become ThumbnailInfo values
 * and which selection and arguments the query sends. For every query the provider returns the same
 * two rows, a video and then an image, and records the last selection and arguments in static
 * fields that the tests read.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThumbSourceMediaStoreTest {

    /**
     * Static because Robolectric creates the provider instance; each query overwrites both fields.
     */
    private static String[] lastArgs;
    private static String lastSelection;

    @Before
    public void setUp() {
        // Content resolver queries for the MediaStore authority now reach FakeMediaProvider.
        Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void newestItemsUpToLimitWithVideoDuration() {
        List<ThumbnailInfo> thumbs = ThumbSourceFactory.create(RuntimeEnvironment.getApplication(), null)
                .getThumbnails(1);

        // With a limit of 1, only the first row, the video, comes back.
        assertEquals(1, thumbs.size());
        ThumbnailInfo video = thumbs.get(0);
        assertEquals(2L, video.getMediaId());
        assertEquals(5000L, video.getDuration().getDuration());
        // The expected date is the row's 1_700_000_000 multiplied by 1000.
        assertEquals(1_700_000_000_000L, video.getDateModified());
    }

    @Test
    public void bucketFilterSelectsOnlyThoseFolders() {
        ThumbSource.IdFilter filter = () -> new Long[]{7L, 9L};

        List<ThumbnailInfo> thumbs = ThumbSourceFactory.create(RuntimeEnvironment.getApplication(), null)
                .getThumbnails(filter);

        assertEquals(2, thumbs.size());
        // The second thumb comes from the image row, whose duration value is null, so it has no
        // duration.
        assertNull(thumbs.get(1).getDuration());
        assertTrue(lastSelection.contains(MediaStore.Images.ImageColumns.BUCKET_ID + " IN (?,?)"));
        // The two bucket ids follow two other arguments, at indexes 2 and 3, matching the IN (?,?)
        // placeholders.
        assertEquals(Arrays.asList("7", "9"), Arrays.asList(lastArgs).subList(2, 4));
    }

    public static class FakeMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            lastSelection = selection;
            lastArgs = args;
            // The cursor takes the caller's projection as its columns, so each row lists its
            // values in that order; addRow throws when the count differs.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{2L, "/sdcard/DCIM/b.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                    "b.mp4", 1_700_000_000L, 100L, 640, 480, 0, 5000L, 11L, "DCIM"});
            cursor.addRow(new Object[]{1L, "/sdcard/DCIM/a.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                    "a.jpg", 1_600_000_000L, 50L, 0, 0, 90, null, 11L, "DCIM"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
