package ru.pelraro.filemanager.thumbsource;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Lists the device's pictures and videos, newest first, as the attach panel and the gallery show
 * them.
 */
public interface ThumbSource {

    /**
     * At most {@code limit} of the newest items.
     */
    List<ThumbnailInfo> getThumbnails(int limit);

    /**
     * Every item, or with a filter only those in the filter's folders (media buckets).
     */
    List<ThumbnailInfo> getThumbnails(@Nullable IdFilter filter);

    /**
     * The media bucket (folder) ids to keep.
     */
    interface IdFilter {
        Long[] getIds();
    }
}
