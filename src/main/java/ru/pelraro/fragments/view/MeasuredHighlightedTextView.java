package ru.pelraro.fragments.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.HighlightedTextView;

/**
 * A highlighted text view that can fit its text into one line, cut with an ellipsis, instead of
 * wrapping it. Subclasses read their attributes in {@link #applyAttributes}.
 */
public class MeasuredHighlightedTextView extends HighlightedTextView {

    private boolean fitEnabled;

    public MeasuredHighlightedTextView(Context context) {
        this(context, null);
    }

    public MeasuredHighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeasuredHighlightedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    /**
     * Reads the view's attributes; the base view has none beyond its superclass's.
     */
    public void applyAttributes(Context context, AttributeSet attrs) {
        fitEnabled = getMaxLines() == 1;
    }

    public boolean isFitEnabled() {
        return fitEnabled;
    }

    public void setFitEnabled(boolean fitEnabled) {
        this.fitEnabled = fitEnabled;
        applyFit(fitEnabled);
    }

    /**
     * Shows the text on one line cut with an ellipsis, or wrapped; the stored setting stays as it
     * is (a subclass may measure with one and show the other).
     */
    protected void applyFit(boolean fit) {
        setMaxLines(fit ? 1 : Integer.MAX_VALUE);
        setEllipsize(fit ? TextUtils.TruncateAt.END : null);
    }
}
