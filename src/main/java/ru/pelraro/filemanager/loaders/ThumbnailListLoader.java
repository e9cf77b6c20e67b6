/*
 * Lists thumbnails off the main thread in the usual AsyncTaskLoader way. loadInBackground queries
 * the thumb source with the optional filter, and deliverResult caches the list. onStartLoading
 * replays the cached list and queries again only on a content change or when nothing is cached.
 */
package ru.pelraro.filemanager.loaders;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;

/**
 * Lists the gallery's thumbnails off the main thread for a gallery screen: every item of the
 * thumb source, or with a filter only those in the filter's buckets.
 */
public class ThumbnailListLoader extends AsyncTaskLoader<List<ThumbnailInfo>> {

    private final ThumbSource thumbSource;
    @Nullable
    private final ThumbSource.IdFilter filter;
    private List<ThumbnailInfo> result;

    public ThumbnailListLoader(Context context, ThumbSource thumbSource, @Nullable ThumbSource.IdFilter filter) {
        super(context);
        this.thumbSource = thumbSource;
        this.filter = filter;
    }

    @Override
    public List<ThumbnailInfo> loadInBackground() {
        return thumbSource.getThumbnails(filter);
    }

    @Override
    public void deliverResult(List<ThumbnailInfo> data) {
        result = data;
        // The list is cached even while the loader is stopped, so the next start can hand it over
        // without a query.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // takeContentChanged is evaluated first, so it always clears the pending-change flag; a
        // cached list with no change means no new query.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Dropping the cached list makes the next start query again.
        result = null;
    }
}
