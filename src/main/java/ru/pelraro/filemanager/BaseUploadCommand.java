package ru.pelraro.filemanager;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.filemanager.loaders.LoadCallback;

/**
 * Puts a loaded gallery thumbnail into its cell; a picture that could not be decoded leaves the
 * cell's placeholder of the gallery's drawables.
 */
class BaseUploadCommand implements LoadCallback<ImageView> {

    private final DrawableSet drawables;

    BaseUploadCommand(DrawableSet drawables) {
        this.drawables = drawables;
    }

    @Override
    public void onLoaded(ImageView view, @Nullable Drawable drawable) {
        if (drawable != null) {
            view.setImageDrawable(drawable);
        } else {
            view.setBackgroundDrawable(drawables.getPlaceholder());
        }
    }
}
