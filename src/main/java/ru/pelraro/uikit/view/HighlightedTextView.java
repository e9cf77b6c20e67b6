package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.my.mail.R;

/**
 * A text view with two marks: "highlighted" (the current item of a list; a drawable state that
 * color and background selectors react to) and "highlight enabled" (text drawn bold, as for
 * unread items).
 */
public class HighlightedTextView extends AppCompatTextView {

    private static final int[] STATE_HIGHLIGHTED = {R.attr.state_highlighted};

    private boolean mHighlighted;
    private boolean mHighlightEnabled;

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Reads the view's own attributes; subclasses read theirs after calling this.
     */
    public void initAttributes(Context context, AttributeSet attrs) {
        Typeface typeface = getTypeface();
        mHighlightEnabled = typeface != null && typeface.isBold();
    }

    public void setHighlighted(boolean highlighted) {
        if (mHighlighted != highlighted) {
            mHighlighted = highlighted;
            refreshDrawableState();
        }
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
        updateHighlightState(enabled);
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    /**
     * Draws the text bold or normal, leaving the stored flag as it is (a subclass may measure
     * with one look and show the other).
     */
    protected void updateHighlightState(boolean highlight) {
        setTypeface(Typeface.create(getTypeface(), highlight ? Typeface.BOLD : Typeface.NORMAL));
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mHighlighted) {
            mergeDrawableStates(state, STATE_HIGHLIGHTED);
        }
        return state;
    }
}
