package ru.pelraro.uikit.animation;

import android.content.Context;

import ru.pelraro.uikit.animation.scroll.HideOnScrollListener;

/**
 * Hides the browser's bars while its list scrolls down and shows them when it scrolls up.
 */
public class HidingScrollListener extends HideOnScrollListener {

    public HidingScrollListener(Context context, VisibilityAnimator.VisibilityController controller) {
        super(context, controller);
    }
}
