package ru.pelraro.filemanager.thumbsource;

import android.database.Cursor;
import android.support.annotation.Nullable;

/**
 * Looks up the thumbnail file the media store keeps for one media item; column 0 of the row is
 * the thumbnail's path.
 */
interface ThumbnailQuery {

    @Nullable
    Cursor query(long mediaId);
}
