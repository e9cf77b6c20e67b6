package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.filemanager.drawable.LoadedBitmap;

/**
 * A gallery thumbnail: the picture fills the view, cut at the center, and a loaded picture is
 * turned upright by the orientation it was taken with.
 */
public class CropCenterAndRotateImageView extends ImageView {

    public CropCenterAndRotateImageView(Context context) {
        super(context);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the view up for thumbnails: cut at the center.
     */
    public void initialize() {
        enableCropCenter();
    }

    public void enableCropCenter() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int orientation = drawable instanceof LoadedBitmap ? ((LoadedBitmap) drawable).getOrientation() : 0;
        if (orientation == 0) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.rotate(orientation, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
