package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

/**
 * An image target that shows a fallback bitmap, when there is one, instead of the placeholder
 * when the image cannot be loaded.
 */
public class FallbackImageTarget extends ImageTarget {

    @Nullable
    private final Bitmap mFallback;

    public FallbackImageTarget(ImageView imageView, @Nullable Bitmap placeholder, @Nullable Bitmap fallback) {
        super(imageView);
        setPlaceholderBitmap(placeholder);
        mFallback = fallback;
    }

    @Override
    public void onLoadFailed() {
        if (mFallback != null) {
            getImageView().setImageBitmap(mFallback);
        } else {
            super.onLoadFailed();
        }
    }
}
