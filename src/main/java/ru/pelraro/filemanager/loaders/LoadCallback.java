package ru.pelraro.filemanager.loaders;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Puts a loaded thumbnail into the view of type T it was loaded for; the drawable is null when
 * the picture could not be decoded.
 */
public interface LoadCallback<T extends View> {

    void onLoaded(T view, @Nullable Drawable drawable);
}
