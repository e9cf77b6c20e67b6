package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

/**
 * Where a loaded image goes: the view it is shown in, the placeholder shown while it loads, and
 * what to show when it cannot be loaded.
 */
public interface ImageCallbackView {

    ImageView getImageView();

    void setDrawable(Drawable drawable);

    @Nullable
    Bitmap getPlaceholder();

    void onLoadFailed();
}
