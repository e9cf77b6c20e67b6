/*
 * Holds a highlighted flag and adds the custom highlighted attribute to the drawable state while
 * it is set. setHighlighted triggers the state rebuild only on a real change.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.my.mail.R;

/**
 * A row container whose background selector sees the "highlighted" state of the current item.
 */
public class HightLightedLayout extends FrameLayout {

    private static final int[] STATE_HIGHLIGHTED = {R.attr.state_highlighted};

    private boolean mHighlighted;

    public HightLightedLayout(Context context) {
        super(context);
    }

    public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HightLightedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlighted(boolean highlighted) {
        // Repeating the current value returns without refreshing the drawable state.
        if (mHighlighted != highlighted) {
            mHighlighted = highlighted;
            refreshDrawableState();
        }
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot gives mergeDrawableStates room for the one highlighted attribute.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mHighlighted) {
            mergeDrawableStates(state, STATE_HIGHLIGHTED);
        }
        return state;
    }
}
