/*
 * Reads media rows from an Android Cursor one row at a time, returning the current row's path,
 * ids, bucket, date, duration, dimensions and orientation as typed values. Column positions are
 * looked up by name once and kept in columnIndexCache. That cache belongs to the wrapped cursor,
 * so setCursor and close clear it. Callers advance with moveToNext and then call the getters for
 * the current row; setCursor takes over the new cursor and closes the one it replaces.
 */
package ru.pelraro.filemanager.mediacursor;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.filemanager.R;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo.Duration;

public class MediaCursor {
    private final String defaultBucketName;
    private Cursor cursor;
    /**
     * Valid only for the current cursor, since another query's projection can place the same
     * columns at other positions.
     */
    private Map<String, Integer> columnIndexCache;

    public MediaCursor(Context context, @NonNull final Cursor cursor) {
        this.defaultBucketName = context.getString(R.string.default_bucket_name);
        this.cursor = cursor;
        columnIndexCache = new HashMap<String, Integer>();
    }

    public void setCursor(@NonNull final Cursor cursor) {
        // Passing the cursor already held does nothing: it is neither closed nor is its cache
        // dropped.
        if (this.cursor != cursor) {
            final Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            clearColumnIndexCache();
            // The old cursor is closed only after the swap, so the field never points at a cursor
            // closed here.
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    private void clearColumnIndexCache() {
        columnIndexCache.clear();
    }

    public String getBucketName() {
        final int colIndex = getColumnIndex(Media.BUCKET_DISPLAY_NAME);
        final String name = cursor.getString(colIndex);
        // Both a null and an empty name fall back to the default bucket name taken from resources.
        return TextUtils.isEmpty(name) ? defaultBucketName : name;
    }

    public long getDateModified() {
        final int colIndex = getColumnIndex(Media.DATE_MODIFIED);
        return cursor.getLong(colIndex);
    }

    public String getPath() {
        final int pathColIndex = getColumnIndex(Media.DATA);
        return cursor.getString(pathColIndex);
    }

    public long getId() {
        final int colIndex = getColumnIndex(Media._ID);
        return cursor.getLong(colIndex);
    }

    public long getBucketId() {
        final int colIndex = getColumnIndex(Media.BUCKET_ID);
        return cursor.getLong(colIndex);
    }

    @Nullable
    public Duration getDuration() {
        long duration = 0;
        final int colIndex = getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        // A missing duration column, as in an image-only query, still yields a holder, with
        // duration 0 rather than null.
        if (colIndex != -1) {
            duration = cursor.getLong(colIndex);
        }
        return new DurationHolder(duration);
    }

    @TargetApi(16)
    @Nullable
    public Point getDimensions() {
        final int colIndexWidth = getColumnIndex(MediaStore.MediaColumns.WIDTH);
        final int colIndexHeight = getColumnIndex(MediaStore.MediaColumns.HEIGHT);
        Point dimens = null;
        if (colIndexWidth != -1 && colIndexHeight != -1) {
            final int width = cursor.getInt(colIndexWidth);
            final int height = cursor.getInt(colIndexHeight);
            // A missing column or a zero width or height gives null, so callers treat the size as
            // unknown.
            if (width != 0 && height != 0) {
                dimens = new Point(width, height);
            }
        }
        return dimens;
    }

    public int getOrientation() {
        final int colIndex = getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        return colIndex != -1 ? cursor.getInt(colIndex) : 0;
    }

    public boolean isValid() {
        // A row is valid only when it has a path and a non-negative modification date.
        return getPath() != null && getDateModified() >= 0;
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    public void close() {
        clearColumnIndexCache();
        if (cursor != null) {
            cursor.close();
        }
    }

    protected int getColumnIndex(final String columnName) {
        // Each column misses the cache at most once per cursor; a -1 result for an absent column
        // is cached as well, so optional columns stay cheap to probe.
        Integer columnIndex = columnIndexCache.get(columnName);
        if (columnIndex == null) {
            columnIndex = cursor.getColumnIndex(columnName);
            columnIndexCache.put(columnName, columnIndex);
        }

        return columnIndex;
    }

    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    private static class DurationHolder implements Duration {
        private long duration;

        public DurationHolder(long duration) {
            this.duration = duration;
        }

        @Override
        public long getDuration() {
            return duration;
        }
    }
}
