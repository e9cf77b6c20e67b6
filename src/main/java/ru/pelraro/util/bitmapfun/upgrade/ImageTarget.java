package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

/**
 * Shows the loaded image in an image view; while it loads and when it fails the placeholder
 * bitmap is shown, or the placeholder resource when there is no bitmap.
 */
public class ImageTarget implements ImageCallbackView {

    private final ImageView mImageView;
    @Nullable
    private Bitmap mPlaceholderBitmap;
    @DrawableRes
    private int mPlaceholderResource;

    public ImageTarget(ImageView imageView) {
        mImageView = imageView;
    }

    public void setPlaceholderBitmap(@Nullable Bitmap placeholderBitmap) {
        mPlaceholderBitmap = placeholderBitmap;
    }

    public void setPlaceholderResource(@DrawableRes int placeholderResource) {
        mPlaceholderResource = placeholderResource;
    }

    @Override
    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    @Nullable
    @Override
    public Bitmap getPlaceholder() {
        return mPlaceholderBitmap;
    }

    @Override
    public void onLoadFailed() {
        if (mPlaceholderBitmap != null) {
            mImageView.setImageBitmap(mPlaceholderBitmap);
        } else if (mPlaceholderResource != 0) {
            mImageView.setImageResource(mPlaceholderResource);
        }
    }
}
