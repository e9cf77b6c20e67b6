package ru.pelraro.fragments.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Two rounded images drawn one over the other in the same bounds: a shape underneath and the
 * picture on top (the picture may have transparent parts through which the shape shows).
 * Corner radius, margin and matrix apply to both.
 */
public class PairedDrawable extends Drawable {

    private final RoundDrawable mFirst;
    private final RoundDrawable mSecond;

    public PairedDrawable(RoundDrawable first, RoundDrawable second) {
        mFirst = first;
        mSecond = second;
    }

    public RoundDrawable getFirstDrawable() {
        return mFirst;
    }

    public RoundDrawable getSecondDrawable() {
        return mSecond;
    }

    /**
     * The drawable that holds the picture.
     */
    public RoundDrawable getBitmapDrawable() {
        return mSecond;
    }

    public void setCornerRadius(float cornerRadius) {
        mFirst.setCornerRadius(cornerRadius);
        mSecond.setCornerRadius(cornerRadius);
        invalidateSelf();
    }

    public void setMargin(int margin) {
        mFirst.setMargin(margin);
        mSecond.setMargin(margin);
        invalidateSelf();
    }

    public void setMatrix(Matrix matrix) {
        mFirst.setMatrix(matrix);
        mSecond.setMatrix(matrix);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mFirst.setBounds(bounds);
        mSecond.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mFirst.draw(canvas);
        mSecond.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.max(mFirst.getIntrinsicWidth(), mSecond.getIntrinsicWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.max(mFirst.getIntrinsicHeight(), mSecond.getIntrinsicHeight());
    }

    @Override
    public void setAlpha(int alpha) {
        mFirst.setAlpha(alpha);
        mSecond.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFirst.setColorFilter(colorFilter);
        mSecond.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
