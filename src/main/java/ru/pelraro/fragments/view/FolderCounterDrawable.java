/*
 * Keeps the count as text, which is measured and drawn with one white, centred paint 14sp in size.
 * The intrinsic size follows the current text, so a host laying out by intrinsic size has to
 * measure again after the count changes. setCount invalidates only when the text actually changes.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.my.mail.R;

/**
 * The unread counter of the current folder shown in the toolbar; it draws nothing while the count
 * is 0.
 */
public class FolderCounterDrawable extends Drawable {

    private static final int TEXT_SIZE_SP = 14;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public FolderCounterDrawable(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.white));
        // applyDimension turns 14sp into pixels using the display's scaled density, so the text
        // follows the user's font scale.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(long count) {
        // Example: 5 gives "5", while 0 and any negative count give "".
        String text = count > 0 ? String.valueOf(count) : "";
        // Setting the same count again causes no redraw.
        if (!text.equals(mText)) {
            mText = text;
            invalidateSelf();
        }
    }

    public String getText() {
        return mText;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mText.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // The baseline sits at the centre minus half of ascent plus descent; with ascent -13 and
        // descent 3 it lies 5 pixels below the centre, so the text box is vertically centred.
        canvas.drawText(mText, bounds.exactCenterX(), bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Width of the current text, which is 0 while the text is empty.
        return Math.round(mPaint.measureText(mText));
    }

    @Override
    public int getIntrinsicHeight() {
        // The font's line spacing, so the height stays the same even while the text is empty.
        return Math.round(mPaint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the glyphs are painted and everything around them stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
