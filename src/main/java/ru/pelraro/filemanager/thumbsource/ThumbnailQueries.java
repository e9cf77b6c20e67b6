/*
 * Two media store lookups, one for pictures and one for videos, each turning a media id into a
 * cursor over the path of that item's small ("mini") thumbnail. Each query is built on the content
 * resolver it was given. The media id and the kind are passed as selection arguments, not written
 * into the selection string.
 */
package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * The media store's thumbnail lookups for pictures and for videos (the small, "mini" kind).
 */
final class ThumbnailQueries {

    /**
     * The private constructor keeps the class from being instantiated; it only groups the two
     * queries.
     */
    private ThumbnailQueries() {
    }

    static class ImageThumbnailQuery implements ThumbnailQuery {

        private final ContentResolver cr;

        ImageThumbnailQuery(ContentResolver cr) {
            this.cr = cr;
        }

        @Override
        public Cursor query(long mediaId) {
            // Only the DATA column is projected, so the path is column 0. The id and MINI_KIND
            // fill the two ? placeholders in that order. A null sort order leaves row order to the
            // provider, and the cursor itself may be null, as ContentResolver.query allows.
            return cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails.DATA},
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=? AND " + MediaStore.Images.Thumbnails.KIND + "=?",
                    new String[]{String.valueOf(mediaId), String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND)},
                    null);
        }
    }

    static class VideoThumbnailQuery implements ThumbnailQuery {

        private final ContentResolver cr;

        VideoThumbnailQuery(ContentResolver cr) {
            this.cr = cr;
        }

        @Override
        public Cursor query(long mediaId) {
            // Same shape as the picture query, against the video thumbnail table keyed by
            // VIDEO_ID.
            return cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=? AND " + MediaStore.Video.Thumbnails.KIND + "=?",
                    new String[]{String.valueOf(mediaId), String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)},
                    null);
        }
    }
}
