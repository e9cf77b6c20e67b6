/*
 * Holds the metadata of one media item, set field by field through the nested Builder and then
 * read through the ThumbnailInfo getters. There are no setters after construction, and build
 * performs no checks, so fields never set stay 0 or null. Identity is the media id alone: equals
 * and hashCode ignore every other field. Two infos for the same id are therefore equal even when
 * path, size or dates differ, which matters when they serve as map keys or set entries.
 */
package ru.pelraro.filemanager.thumbsource;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;

public class ThumbnailInfoImpl implements ThumbnailInfo {
    private final long mediaId;
    private final int orientation;
    private final long dateModified;
    private final String displayName;
    private final String filePath;
    private final long size;
    private final long bucketId;
    private final String bucketName;
    /**
     * Null when the size is unknown; BitmapLoader then measures the source file instead.
     */
    @Nullable
    private Point dimensions;
    /**
     * Null for items without a duration; any non-null value makes BitmapLoader treat the item as a
     * video.
     */
    @Nullable
    private Duration duration;

    public ThumbnailInfoImpl(Builder builder) {
        this.mediaId = builder.mediaId;
        this.dimensions = builder.dimensions;
        this.orientation = builder.orientation;
        this.dateModified = builder.dateModified;
        this.displayName = builder.displayName;
        this.duration = builder.duration;
        this.filePath = builder.filePath;
        this.size = builder.size;
        this.bucketId = builder.bucketId;
        this.bucketName = builder.bucketName;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public long getMediaId() {
        return mediaId;
    }

    @Nullable
    @Override
    public Point getDimensions() {
        return dimensions;
    }

    @Override
    public Uri getUri() {
        // A new file Uri is built on every call; filePath must have been set, since File rejects a
        // null path with a NullPointerException.
        return Uri.fromFile(new File(filePath));
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public long getDateModified() {
        return dateModified;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Nullable
    @Override
    public Duration getDuration() {
        return duration;
    }

    @Override
    public long getBucketId() {
        return bucketId;
    }

    @Override
    public String getBucketName() {
        return bucketName;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;
        if (this != o) {
            // Requires an exact class match rather than instanceof, so an instance of a subclass
            // never equals a ThumbnailInfoImpl.
            if (o == null || getClass() != o.getClass()) {
                isEqual = false;
            } else {
                ThumbnailInfoImpl thumbnailInfo = (ThumbnailInfoImpl) o;
                isEqual = mediaId == thumbnailInfo.mediaId;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, consistent with equals; for
        // example, id 4,294,967,301 (2^32 + 5) hashes to 5 ^ 1 = 4.
        return (int) (mediaId ^ (mediaId >>> 32));
    }

    public static class Builder {
        private long mediaId;
        private Point dimensions;
        private int orientation;
        private long dateModified;
        private String displayName;
        private Duration duration;
        private String filePath;
        private long size;
        private long bucketId;
        private String bucketName;

        /**
         * Each setter returns the same builder for chaining; calling one twice keeps the last
         * value.
         */
        public Builder setMediaId(long id) {
            this.mediaId = id;
            return this;
        }

        public Builder setFilePath(String path) {
            this.filePath = path;
            return this;
        }

        public Builder setDimensions(Point dimens) {
            this.dimensions = dimens;
            return this;
        }

        public Builder setBucketId(long bucketId) {
            this.bucketId = bucketId;
            return this;
        }

        public Builder setBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder setSize(long size) {
            this.size = size;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setDateModified(long dateModified) {
            this.dateModified = dateModified;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setDuration(Duration duration) {
            this.duration = duration;
            return this;
        }

        /**
         * The builder can be reused; each build copies its current field values, sharing the Point
         * and Duration references rather than cloning them.
         */
        public ThumbnailInfoImpl build() {
            return new ThumbnailInfoImpl(this);
        }
    }
}
