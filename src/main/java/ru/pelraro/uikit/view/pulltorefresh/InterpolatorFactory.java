package ru.pelraro.uikit.view.pulltorefresh;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Interpolator;

/**
 * The timing curve of the pull-to-refresh progress sweep: fast at the start, easing out at the
 * end.
 */
final class InterpolatorFactory {

    private InterpolatorFactory() {
    }

    static Interpolator create() {
        return new FastOutSlowInInterpolator();
    }
}
