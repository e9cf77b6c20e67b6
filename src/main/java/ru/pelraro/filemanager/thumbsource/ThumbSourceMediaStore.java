/*
 * Reads images and videos from the media store's external files table, newest modification first,
 * and turns each row into a ThumbnailInfo. Both getThumbnails variants go through query. query
 * stops at a row limit and returns an empty list when access is refused or no cursor comes back.
 * Once a cursor is open, query closes it. Rows without stored dimensions borrow the size of a
 * bitmap already held in the optional media source.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.filemanager.MediaSource;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads pictures and videos from the system media store's files table, newest first.
 */
@LogConfig(logLevel = Level.D, logTag = "ThumbSourceMediaStore")
public class ThumbSourceMediaStore implements ThumbSource {

    private static final Log log = Log.getLog(ThumbSourceMediaStore.class);

    static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    /**
     * toThumbnail reads these columns by index, from 0 for _ID up to 11 for BUCKET_DISPLAY_NAME.
     * Adding or moving a column means changing those indexes.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    /**
     * The two placeholders take the image and video media-type codes from mediaTypeArgs, so other
     * files in the table are left out.
     */
    private static final String MEDIA_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
    private static final String ORDER = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

    private final ContentResolver resolver;
    @Nullable
    private final MediaSource cache;

    ThumbSourceMediaStore(Context context, @Nullable MediaSource cache) {
        this.resolver = context.getContentResolver();
        this.cache = cache;
    }

    @Override
    public List<ThumbnailInfo> getThumbnails(int limit) {
        return query(MEDIA_SELECTION, mediaTypeArgs(), limit);
    }

    @Override
    public List<ThumbnailInfo> getThumbnails(@Nullable IdFilter filter) {
        // Without a filter there is no bucket clause and no row limit.
        if (filter == null) {
            return query(MEDIA_SELECTION, mediaTypeArgs(), Integer.MAX_VALUE);
        }
        Long[] ids = filter.getIds();
        // Adds one placeholder per bucket id. For example, ids {7, 12} give the selection
        // "media_type IN (?,?) AND bucket_id IN (?,?)" with args [image code, video code, "7",
        // "12"].
        StringBuilder selection = new StringBuilder(MEDIA_SELECTION)
                .append(" AND ").append(MediaStore.Images.ImageColumns.BUCKET_ID).append(" IN (");
        List<String> args = new ArrayList<>();
        Collections.addAll(args, mediaTypeArgs());
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(ids[i]));
        }
        selection.append(')');
        return query(selection.toString(), args.toArray(new String[args.size()]), Integer.MAX_VALUE);
    }

    private static String[] mediaTypeArgs() {
        return new String[]{
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };
    }

    private List<ThumbnailInfo> query(String selection, String[] args, int limit) {
        List<ThumbnailInfo> result = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = resolver.query(FILES_URI, PROJECTION, selection, args, ORDER);
        } catch (SecurityException e) {
            // No storage permission yet: the picker shows no thumbnails until it is granted.
            log.w("No access to the media store", e);
            return result;
        }
        // A null cursor is treated like a query with no rows.
        if (cursor == null) {
            return result;
        }
        try {
            // The limit is checked before moveToNext, so limit 3 reads exactly three rows, and a
            // limit of 0 or less gives an empty list.
            while (result.size() < limit && cursor.moveToNext()) {
                result.add(toThumbnail(cursor));
            }
        } finally {
            // The finally block closes the cursor even when building a ThumbnailInfo throws.
            cursor.close();
        }
        return result;
    }

    private ThumbnailInfo toThumbnail(Cursor cursor) {
        long id = cursor.getLong(0);
        ThumbnailInfoImpl.Builder builder = ThumbnailInfoImpl.builder()
                .setMediaId(id)
                .setFilePath(cursor.getString(1))
                .setBucketId(cursor.getLong(10))
                .setBucketName(cursor.getString(11))
                .setDisplayName(cursor.getString(3))
                // The media store keeps seconds; the rest of the app compares millis.
                .setDateModified(cursor.getLong(4) * 1000L)
                .setSize(cursor.getLong(5))
                .setOrientation(cursor.getInt(8))
                .setDimensions(dimensions(id, cursor.getInt(6), cursor.getInt(7)));
        // Only video rows set a Duration; SystemThumbnailGenerator tells a video from an image by
        // whether getDuration is null.
        if (cursor.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            builder.setDuration(new VideoDuration(cursor.getLong(9)));
        }
        return builder.build();
    }

    /**
     * The store's size, or (for rows the scanner has not measured) the size of an already decoded
     * thumbnail; null when neither is known.
     */
    @Nullable
    private Point dimensions(long mediaId, int width, int height) {
        // A side of 0 or less counts as not measured; for example, width 1920 with height 0 falls
        // through to the cache.
        if (width > 0 && height > 0) {
            return new Point(width, height);
        }
        BitmapDrawable cached = cache != null ? cache.getCachedDrawable(mediaId) : null;
        // The cached drawable may hold no bitmap, so that is checked before its size is read.
        if (cached != null && cached.getBitmap() != null) {
            return new Point(cached.getBitmap().getWidth(), cached.getBitmap().getHeight());
        }
        return null;
    }

    private static class VideoDuration implements ThumbnailInfo.Duration {
        private final long millis;

        VideoDuration(long millis) {
            this.millis = millis;
        }

        @Override
        public long getDuration() {
            // In milliseconds, as the media store's DURATION column keeps it.
            return millis;
        }
    }
}
