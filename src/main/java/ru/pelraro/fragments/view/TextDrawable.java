/*
 * Draws one fixed string with a shared Paint. The x anchor comes from the paint's alignment, the
 * glyph box is centred vertically, and the size is measured with that same paint.
 */
package ru.pelraro.fragments.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text with the given paint, vertically centred in the bounds; the paint's text
 * alignment decides whether it sits at the left edge, the centre or the right edge.
 */
public class TextDrawable extends Drawable {

    private final String mText;
    private final Paint mPaint;

    public TextDrawable(String text, Paint paint) {
        mText = text;
        mPaint = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float x;
        // drawText reads x according to the paint's alignment, so x has to be the matching edge or
        // the centre of the bounds.
        switch (mPaint.getTextAlign()) {
            case RIGHT:
                x = bounds.right;
                break;
            case CENTER:
                x = bounds.exactCenterX();
                break;
            default:
                x = bounds.left;
                break;
        }
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // ascent is negative and descent positive, so this puts the baseline below the centre by
        // half their sum; e.g. ascent -20, descent 6 and centre 50 give 50 - (-14 / 2) = 57.
        float y = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(mText, x, y, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(mPaint.measureText(mText));
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mPaint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        // mPaint is the caller's Paint object itself, so this alpha also applies to anything else
        // drawn with that paint.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
