package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.support.annotation.Nullable;

import ru.pelraro.filemanager.MediaSource;
import ru.pelraro.filemanager.loaders.BitmapTransformer;
import ru.pelraro.mediabrowser.ThumbnailMemoryCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;

/**
 * How the shared thumbnail loader is set up for the file picker: the picker's thumbnails are kept
 * in a memory cache as large as the image loader's memory cache, and shown untransformed (the
 * thumbnail views crop and rotate them themselves).
 */
public class ThumbnailLoaderConfig {

    private final MediaSource mediaSource;

    public ThumbnailLoaderConfig(ImageCache.CacheConfig options) {
        mediaSource = new ThumbnailMemoryCache(options.getMemorySize());
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    @Nullable
    public BitmapTransformer getBitmapTransformer() {
        return null;
    }
}
