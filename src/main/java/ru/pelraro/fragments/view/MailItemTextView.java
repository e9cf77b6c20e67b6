/*
 * Text view that caches its measured height for each height spec. On a new height spec, it
 * measures with the highlight state set from the attribute, records that height, then applies the
 * state isHighlightEnabled reports. Every pass, including the first, then measures again with that
 * height as EXACTLY. Changing the highlight later therefore does not change the view's height
 * until a different height spec arrives.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.pelraro.mailapp.AppResourceIds;
import ru.pelraro.uikit.view.HighlightedTextView;

public class MailItemTextView extends HighlightedTextView {
    /**
     * Read from the attribute, defaulting to true. It decides the highlight state used for the
     * height measurement.
     */
    private boolean highlightEnabled;

    /**
     * -1 sets none of the valid mode bits on its own, so it never equals a real spec and the first
     * measure always recomputes.
     */
    private int lastHeightSpec = -1;
    private int measuredHeight;

    @SuppressWarnings({"UnusedDeclaration"})
    public MailItemTextView(Context context) {
        this(context, null);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public MailItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyHighlight(boolean needHighlight) {
        setHighlightEnabled(needHighlight);
    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        super.initAttributes(context, attrs);
        final TypedArray array = context.obtainStyledAttributes(attrs, AppResourceIds.StyleableAttrs.attrsMailItemText);
        if (array != null) {
            highlightEnabled = array.getBoolean(0, true);
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cache is keyed only on the height spec; a new width with the same height spec reuses
        // the old height.
        if (lastHeightSpec != heightMeasureSpec) {
            updateHighlightState(highlightEnabled);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            lastHeightSpec = heightMeasureSpec;
            measuredHeight = getMeasuredHeight();
            updateHighlightState(isHighlightEnabled());
        }
        // The width is measured fresh on every pass, while the height is forced to the cached
        // value; for example, a first result of 48 stays 48 for later passes with the same height
        // spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
