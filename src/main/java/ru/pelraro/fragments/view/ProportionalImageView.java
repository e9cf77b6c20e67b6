/*
 * An image view whose height follows a width:height ratio given as an attribute string such as
 * "4:3", with a pixel tolerance within which the drawable's own proportions are kept. The ratio
 * and tolerance are read once in the attribute constructors. onMeasure takes the width from the
 * spec, derives the ratio height, and when a drawable with an intrinsic size is set, uses its
 * scaled height clamped to that ratio height plus or minus the tolerance.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.UnknownFormatConversionException;

import ru.pelraro.mailapp.AppResourceIds;

public class ProportionalImageView extends AppCompatImageView {

    /**
     * Defaults to 1:1; with tolerance 0 as well, the height always equals the ratio height derived
     * from the spec width.
     */
    private AspectRatio aspectRatio = AspectRatio.identity();
    private int tolerance;

    /**
     * Reads no attributes, so the ratio stays 1:1 and the tolerance 0.
     */
    public ProportionalImageView(Context context) {
        super(context);
    }

    public ProportionalImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ProportionalImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, AppResourceIds.StyleableAttrs.ProportionalImageView, 0, 0);
            parseProportion(ta.getString(1));
            tolerance = ta.getDimensionPixelSize(0, 0);
            ta.recycle();
        }
    }

    private void parseProportion(@Nullable String proportion) {
        // A null or empty string keeps the current ratio; a string without exactly one colon
        // throws UnknownFormatConversionException, and a part that is not an integer throws
        // NumberFormatException from parseInt.
        if (!TextUtils.isEmpty(proportion)) {
            String[] split = proportion.split(":");
            if (split.length != 2) {
                throw new UnknownFormatConversionException("Proportion must be in the following format -> int:int");
            }
            aspectRatio = new AspectRatio(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Example: spec width 300 with ratio 4:3 gives 300 * 3 / 4 = 225; integer division rounds
        // down.
        int proposedHeight = proposedWidth * aspectRatio.getHeight() / aspectRatio.getWidth();

        if (getDrawable() != null) {
            // Mode 0 is UNSPECIFIED; the width then comes from the drawable's bounds, while
            // proposedHeight stays derived from the spec size.
            if (mode == 0) {
                proposedWidth = getDrawable().getBounds().width();
            }

            int height = getDrawable().getIntrinsicHeight();
            int drawableWidth = getDrawable().getIntrinsicWidth();
            if (height > 0 && drawableWidth > 0) {
                // Example: drawable 200x100, width 300, ratio height 225, tolerance 20: the scaled
                // height is 150, which is 75 below 225, so it becomes 205.
                height = proposedWidth * height / drawableWidth;

                // Keep the drawable's own proportion only within the tolerance
                if (height - proposedHeight > tolerance) {
                    height = proposedHeight + tolerance;
                } else if (proposedHeight - height > tolerance) {
                    height = proposedHeight - tolerance;
                }
            } else {
                // A drawable without an intrinsic size uses the ratio height.
                height = proposedHeight;
            }
            proposedHeight = height;
        }
        setMeasuredDimension(proposedWidth, proposedHeight);
    }

    private static class AspectRatio {
        static AspectRatio identity() {
            return new AspectRatio(1, 1);
        }

        private final int width;
        private final int height;

        AspectRatio(int width, int height) {
            this.width = width;
            this.height = height;
        }

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }
    }
}
