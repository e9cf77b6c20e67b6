package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A list header whose content scrolls at half the speed of the list, clipped to the header.
 */
public class VerticalParallaxHeaderView extends FrameLayout {

    public VerticalParallaxHeaderView(Context context) {
        this(context, null);
    }

    public VerticalParallaxHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(true);
    }

    /**
     * @param offset pixels the list has been scrolled
     */
    public void setOffset(int offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset / 2f);
        }
    }
}
