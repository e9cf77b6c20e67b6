package ru.pelraro.mediabrowser;

import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.MediaSource;

/**
 * The gallery as the mail app opens it to attach pictures and videos; its thumbnails are kept in
 * one memory cache for the whole app.
 */
public class MediaBrowserActivity extends GalleryActivity {

    private static MediaSource mediaSource;

    @Override
    protected MediaSource getMediaSource() {
        synchronized (MediaBrowserActivity.class) {
            if (mediaSource == null) {
                mediaSource = new ThumbnailMemoryCache(Runtime.getRuntime().maxMemory() / 8);
            }
            return mediaSource;
        }
    }
}
