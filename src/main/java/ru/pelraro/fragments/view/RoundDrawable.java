package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a rounded rectangle inset by a margin. A negative corner radius
 * rounds it into a circle. With a matrix set (an image view's image matrix) the bitmap is placed
 * by it; without one it is stretched over the bounds.
 */
public class RoundDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final Matrix mShaderMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private float mCornerRadius;
    private int mMargin;
    private int mOffsetHeight;
    private int mOffsetTop;

    public RoundDrawable(Bitmap bitmap, float cornerRadius, int margin) {
        mBitmap = bitmap;
        mCornerRadius = cornerRadius;
        mMargin = margin;
        if (bitmap != null) {
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    public RoundDrawable(BitmapDrawable drawable, float cornerRadius, int margin) {
        this(drawable.getBitmap(), cornerRadius, margin);
    }

    /**
     * A round (circle) drawable of the bitmap.
     */
    public static RoundDrawable create(Context context, Bitmap bitmap) {
        return new RoundDrawable(bitmap, -1f, 0);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    public void setMargin(int margin) {
        mMargin = margin;
        invalidateSelf();
    }

    /**
     * Places the picture {@code top} pixels below the bounds' top and {@code height} pixels tall,
     * so it lines up with a picture drawn the same way above it (both 0: stretched over the bounds).
     */
    public void setOffsets(int height, int top) {
        mOffsetHeight = height;
        mOffsetTop = top;
        invalidateSelf();
    }

    public void setMatrix(Matrix matrix) {
        if (matrix == null) {
            mMatrix.reset();
        } else {
            mMatrix.set(matrix);
        }
        invalidateSelf();
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);
        if (mMatrix.isIdentity()) {
            RectF target = mOffsetHeight > 0
                    ? new RectF(bounds.left, bounds.top + mOffsetTop, bounds.right, bounds.top + mOffsetTop + mOffsetHeight)
                    : new RectF(bounds);
            mShaderMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                    target, Matrix.ScaleToFit.FILL);
        } else {
            mShaderMatrix.set(mMatrix);
        }
        mPaint.getShader().setLocalMatrix(mShaderMatrix);
        float radius = mCornerRadius < 0 ? Math.min(mRect.width(), mRect.height()) / 2 : mCornerRadius;
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap == null ? -1 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? -1 : mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
