/*
 * Serves as the base for gallery screens that load thumbnails through a support Loader and react
 * to the result. onActivityCreated restarts the loader, whose id and optional id filter come from
 * the subclass's getBucketIds, and onCreateLoader builds a ThumbnailListLoader for them. Each
 * result is filtered by the image and video flags in galleryParams, and files that are gone are
 * dropped from the host's selection. The subclass then gets the remaining list through
 * onFilesLoaded, and the empty view is shown when that list is empty.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.filemanager.loaders.ThumbnailListLoader;
import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GalleryLoaderFragment")
public abstract class GalleryLoaderFragment extends GalleryBaseFragment implements LoaderManager.LoaderCallbacks {
    private final Log log = Log.getLog(GalleryLoaderFragment.class);
    /**
     * Whether the last filtered result had any files; false until the first load finishes.
     */
    private boolean hasResults = false;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (List) data);
    }

    /**
     * restartLoader discards any previous loader with this id and starts a new one, so every call
     * reloads.
     */
    protected void restartLoader() {
        getActivity().getSupportLoaderManager();
        LoaderManager.enableDebugLogging(false);
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    /**
     * Id 0 when there are no bucket ids, otherwise the collection's hashCode, so screens for
     * different bucket sets use different loaders.
     */
    private int getLoaderId() {
        return getBucketIds() == null ? 0 : getBucketIds().hashCode();
    }

    protected void onDataReset() {
    }

    @Nullable
    protected View getEmptyView() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restartLoader();
    }

    @Override
    public Loader<List<ThumbnailInfo>> onCreateLoader(int id, Bundle args) {
        return new ThumbnailListLoader(getContext(), getThumbSource(), createIdFilter());
    }

    @Nullable
    private ThumbSource.IdFilter createIdFilter() {
        // A null or empty collection means no filter, so the loader returns every thumbnail.
        return (getBucketIds() == null || getBucketIds().isEmpty()) ? null : new IdsFilter(getBucketIds());
    }

    @Override
    public void onDestroy() {
        if (shouldDestroyLoader()) {
            getActivity().getSupportLoaderManager().destroyLoader(getLoaderId());
        }
        super.onDestroy();
    }

    /**
     * The loader is kept across configuration changes, and a loader with id 0 is also kept while
     * the activity is not finishing.
     */
    private boolean shouldDestroyLoader() {
        return getActivity().isFinishing() || (!getActivity().isChangingConfigurations() && getLoaderId() != 0);
    }

    /**
     * Order matters. The media-type filter runs before hasResults is set, so an all-video list
     * with videos hidden counts as empty, and onFilesLoaded sees only the filtered list.
     * Visibility 8 hides the empty view and 0 shows it.
     */
    public void handleLoadResult(Loader<List<ThumbnailInfo>> loader, List<ThumbnailInfo> thumbnails) {
        this.log.d("onLoadFinished: " + loader.getId());
        filterByMediaType(thumbnails);
        this.hasResults = !thumbnails.isEmpty();
        removeMissingFiles();
        onFilesLoaded(thumbnails);
        setEmptyViewVisibility(this.hasResults ? 8 : 0);
    }

    // Drops selected files that no longer exist on disk.
    private void removeMissingFiles() {
        if (getActivity() != null) {
            BrowserHost host = (BrowserHost) getActivity();
            // Iterates over a copy because setSelected changes the host's selection during the
            // loop.
            Iterator iterator = new ArrayList<>(host.getSelected()).iterator();
            boolean needReloadAdapter = false;
            while (iterator.hasNext()) {
                SelectedFileInfo info = (SelectedFileInfo) iterator.next();
                if (!new File(info.getFilePath()).exists()) {
                    needReloadAdapter = true;
                    host.setSelected(info, false);
                }
            }
            // Sends one notification after the loop, and only when something was removed.
            if (needReloadAdapter) {
                host.notifySelectionChanged();
            }
        }
    }

    protected abstract void onFilesLoaded(List<ThumbnailInfo> list);

    @Nullable
    protected abstract Collection<Long> getBucketIds();

    protected boolean isResultsLoaded() {
        return this.hasResults;
    }

    protected void setEmptyViewVisibility(int visibility) {
        if (getEmptyView() != null) {
            getEmptyView().setVisibility(visibility);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        this.log.d("onLoadReset: " + loader.getId());
        onDataReset();
    }

    /**
     * Treats a thumbnail with a duration as video and one without as an image, and removes each
     * kind the params hide. With null params nothing is removed. The list is changed in place, so
     * it must support removal.
     */
    protected void filterByMediaType(List<ThumbnailInfo> thumbnails) {
        if (this.galleryParams != null) {
            Iterator<ThumbnailInfo> iterator = thumbnails.iterator();
            while (iterator.hasNext()) {
                ThumbnailInfo thumb = iterator.next();
                if (thumb.getDuration() != null && !this.galleryParams.isShowVideo()) {
                    iterator.remove();
                } else if (thumb.getDuration() == null && !this.galleryParams.isShowImages()) {
                    iterator.remove();
                }
            }
        }
    }

    private static class IdsFilter implements ThumbSource.IdFilter {
        private Long[] ids;

        IdsFilter(@NonNull Collection<Long> ids) {
            // The ids are copied into an array once, and getIds returns that same array each time.
            this.ids = ids.toArray(new Long[ids.size()]);
        }

        @Override
        public Long[] getIds() {
            return this.ids;
        }
    }
}
