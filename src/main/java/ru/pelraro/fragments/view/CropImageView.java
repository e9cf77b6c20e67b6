/*
 * Image view that, when its scale type is MATRIX, builds a matrix that scales the drawable to
 * cover a target size and centers it in the view, much like a center crop. With cropToFit, the
 * target is the view size times a scale read from attributes, defaulting to the settings image
 * scale. The matrix is recomputed on every frame change, and on setImageDrawable once a measured
 * size exists. A single static Matrix serves every instance: each update resets and refills it,
 * then passes it straight to setImageMatrix.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.AppResourceIds;
import ru.pelraro.uikit.view.RecyclingImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CropImageView")
public class CropImageView extends RecyclingImageView {

    private static final Log log = Log.getLog(CropImageView.class);
    private boolean cropToFit = false;
    private float scale = 1;
    private static final Matrix sharedMatrix = new Matrix();

    @SuppressWarnings("UnusedDeclaration")
    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.Mail_Theme);
    }

    public CropImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // Attributes are read only if the scale type is MATRIX at construction; otherwise
        // cropToFit stays false and scale stays 1.
        if (isMatrixScaleType()) {
            loadAttributes(attrs);
        }
    }

    protected boolean isMatrixScaleType() {
        return getScaleType() == ImageView.ScaleType.MATRIX;
    }

    private void loadAttributes(AttributeSet attrs) {
        final TypedArray reader = getContext().getTheme().obtainStyledAttributes(attrs,
                AppResourceIds.StyleableAttrs.attrsCropImage, 0, 0);
        try {
            cropToFit = reader.getBoolean(1, false);
            // Index 0 holds the scale and index 1 holds cropToFit.
            scale = reader.getFloat(0, BaseSettingsActivity.getImageScale(getContext()));
        } finally {
            reader.recycle();
        }
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        // The new layout pass runs setFrame, which rebuilds the matrix with the new flag.
        requestLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before the view is measured there is no size to fit, so setFrame does the work later.
        if (isMatrixScaleType() && getDrawable() != null
                && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            updateMatrix(getDrawable(), getMeasuredWidth(), getMeasuredHeight());
            setImageMatrix(getScaleMatrix());
        }
    }

    protected void updateMatrix(Drawable drawable, int width, int height) {
        // A null drawable gives sizes of 0, so fitImage skips and the reset matrix stays identity.
        final int intrinsicWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        getScaleMatrix().reset();
        // The custom scale is used only with cropToFit; otherwise the image just covers the view.
        fitImage(width, height, intrinsicWidth,
                intrinsicHeight, cropToFit ? scale : 1);
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (isMatrixScaleType()) {
            // The matrix uses the new frame size r - l by b - t, before super.setFrame applies it.
            updateMatrix(getDrawable(), r - l, b - t);
            setImageMatrix(getScaleMatrix());
        }
        return super.setFrame(l, t, r, b);
    }
    
    /** Scales the image to cover the view and centers it **/
    public void fitImage(int viewWidth, int viewHeight, int imageWidth,
                         int imageHeight, float scale) {

        // For example, a 200x100 view with a 400x400 image and scale 1 gives widthScale 0.5 and
        // heightScale 0.25. The larger, 0.5, makes the image 200x200, translated by (0, -50). With
        // scale 1.2, the target is 240x120, giving 0.6, an image of 240x240 and a translation of
        // (-20, -70).
        final float desiredWidth = viewWidth * scale;
        final float desiredHeight = viewHeight * scale;
        // Any zero or negative dimension leaves the matrix unchanged. Because fitImage posts onto
        // the current matrix, callers reset it first, as updateMatrix does.
        if (desiredWidth > 0 && imageWidth > 0 && desiredHeight > 0 && imageHeight > 0) {
            RectF tempSrc = new RectF(0, 0, imageWidth, imageHeight);

            final float widthScale = desiredWidth / imageWidth;
            final float heightScale = desiredHeight / imageHeight;

            // Taking the larger ratio makes the image cover both dimensions, with one side
            // cropped.
            centerScaledRect(viewWidth, viewHeight, tempSrc, widthScale >= heightScale ? widthScale : heightScale);
        }
    }

    protected void centerScaledRect(int viewWidth, int viewHeight, RectF src, float scale) {
        getScaleMatrix().postScale(scale, scale);
        // mapRect rewrites src in place to the scaled size, so its width and height give the
        // displayed size used for centering. Centering uses the view size, not the target size.
        getScaleMatrix().mapRect(src);
        getScaleMatrix().postTranslate((viewWidth - src.width()) / 2, (viewHeight - src.height()) / 2);
    }

    protected Matrix getScaleMatrix() {
        return sharedMatrix;
    }
}
