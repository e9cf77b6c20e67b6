/*
 * Crop image view that draws a frame drawable over the image, inside the padding, in the view's
 * current drawable state. The frame comes from the frame attribute at inflation or from
 * setFrameDrawable, and drawing skips it when none is set.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.mailapp.AppResourceIds;

public class FramedImageView extends CropImageView {

    private Drawable frameDrawable;
    private boolean hasFrame;

    @SuppressWarnings("UnusedDeclaration")
    public FramedImageView(Context context) {
        this(context, null);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }
    
    private void loadAttributes(AttributeSet attrs) {
        final TypedArray reader = getContext().getTheme().obtainStyledAttributes(attrs,
                AppResourceIds.StyleableAttrs.attrsFrame, 0, 0);
        try {
            frameDrawable = reader.getDrawable(2);
            // hasFrame is set at inflation and updated again by setFrameDrawable.
            hasFrame = frameDrawable != null;
        } finally {
            reader.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The content is drawn first, so the frame paints over the image.
        drawContent(canvas);
        drawFrame(canvas);
    }
    
    protected void drawContent(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void drawFrame(Canvas canvas) {
        if (hasFrame && frameDrawable != null) {
            frameDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            // The state is applied on every draw, so the frame follows pressed, checked and other
            // states.
            frameDrawable.setState(getDrawableState());
            frameDrawable.draw(canvas);
        }
    }

    /**
     * Sets an image given before the view was set up (such as one from the layout) again, so it
     * is shown the way images set later are (a rounded view rounds it).
     */
    public void initFrame() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Clearing through super first means the following setImageDrawable receives a
            // drawable different from the current one. The overriding setImageDrawable then runs
            // its full handling, including the matrix update in CropImageView.
            super.setImageDrawable(null);
            setImageDrawable(drawable);
        }
    }

    public void setFrameDrawable(Drawable drawable) {
        frameDrawable = drawable;
        hasFrame = drawable != null;
        // Redraws so the new frame, or its absence, shows at once.
        invalidate();
    }

    public Drawable getFrameDrawable() {
        return frameDrawable;
    }
}
