package ru.pelraro.filemanager.loaders;

import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.filemanager.MediaSource;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailLoaderConfig;

/**
 * Loads gallery thumbnails off the main thread: a thumbnail already in the memory (media source)
 * is handed over at once, others are decoded at the asked size and then handed over.
 */
public interface ThumbnailLoader {

    void setMediaSource(@Nullable MediaSource mediaSource);

    void setBitmapTransformer(@Nullable BitmapTransformer transformer);

    /**
     * Sets the memory source and the transformer of the config at once, replacing the ones set
     * before.
     */
    default void setConfig(ThumbnailLoaderConfig config) {
        setMediaSource(config.getMediaSource());
        setBitmapTransformer(config.getBitmapTransformer());
    }

    /**
     * @param memLimit the bytes the decoded picture may take; 0 for no limit
     */
    <T extends View> void load(ThumbnailInfo info, T view, int width, int height, LoadCallback<? super T> callback, long memLimit);
}
