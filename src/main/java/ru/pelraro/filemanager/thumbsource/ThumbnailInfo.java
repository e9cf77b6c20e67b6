package ru.pelraro.filemanager.thumbsource;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * One media item of the device's gallery as its thumbnail is loaded: its id, where it is, how it
 * is turned and sized, and (for a video) how long it plays.
 */
public interface ThumbnailInfo {

    long getMediaId();

    @Nullable
    Point getDimensions();

    Uri getUri();

    int getOrientation();

    String getDisplayName();

    long getDateModified();

    long getSize();

    /**
     * The media bucket (folder) the item is in.
     */
    long getBucketId();

    String getBucketName();

    @Nullable
    Duration getDuration();

    /**
     * How long a video plays, in millis.
     */
    interface Duration {
        long getDuration();
    }
}
