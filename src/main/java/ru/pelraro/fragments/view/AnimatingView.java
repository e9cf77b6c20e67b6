/*
 * Holds at most one drawable and registers itself as that drawable's callback, so the drawable's
 * invalidateSelf redraws this view. It draws the drawable on top of the view's usual content and
 * passes size changes to an optional listener after the superclass has handled them.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the drawable of an opening or closing attachment animation (its bounds are animated from
 * outside) and reports when the view's own size changes, so the animation can be measured again.
 */
public class AnimatingView extends View {

    @Nullable
    private Drawable mAnimatedDrawable;
    @Nullable
    private OnSizeChangedListener mOnSizeChangedListener;

    public AnimatingView(Context context) {
        super(context);
    }

    public AnimatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimatedDrawable(@Nullable Drawable drawable) {
        // The old drawable's callback is cleared, so once replaced it can no longer invalidate
        // this view.
        if (mAnimatedDrawable != null) {
            mAnimatedDrawable.setCallback(null);
        }
        mAnimatedDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        // Redraws even for null, so a removed drawable disappears from the screen.
        invalidate();
    }

    public void setOnSizeChangedListener(@Nullable OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // View.invalidateDrawable ignores drawables for which this returns false, so without this
        // check the animated drawable's updates would not redraw the view.
        return who == mAnimatedDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAnimatedDrawable != null) {
            // Drawn at whatever bounds were set on it; this view never sets them.
            mAnimatedDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            // The old size is passed first and the new one second, matching the listener's
            // parameters width, height, newWidth and newHeight.
            mOnSizeChangedListener.onSizeChanged(oldw, oldh, w, h);
        }
    }

    public interface OnSizeChangedListener {

        void onSizeChanged(int width, int height, int newWidth, int newHeight);
    }
}
