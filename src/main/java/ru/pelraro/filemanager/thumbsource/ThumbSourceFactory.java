package ru.pelraro.filemanager.thumbsource;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.filemanager.MediaSource;

/**
 * Builds the {@link ThumbSource} over the system media store.
 */
public final class ThumbSourceFactory {

    private ThumbSourceFactory() {
    }

    /**
     * @param mediaSource the caller's thumbnail memory: items the store has not measured take the
     *                    size of a thumbnail it already holds. May be null.
     */
    public static ThumbSource create(Context context, @Nullable MediaSource mediaSource) {
        return new ThumbSourceMediaStore(context.getApplicationContext(), mediaSource);
    }
}
