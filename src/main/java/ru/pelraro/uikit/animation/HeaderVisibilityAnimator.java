/*
 * Slides a header view vertically as the sole primary animator of VisibilityAnimator: showing
 * moves its y to 0, and hiding moves it up by its own height. hasHeight also requires the sliding
 * view to be laid out, so nothing animates while its height is zero. HidingScrollListener passes
 * each RecyclerView vertical scroll delta to a ScrollTracker, which switches the controller
 * between shown and hidden.
 */
package ru.pelraro.uikit.animation;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeaderVisibilityAnimator extends VisibilityAnimator {
    private final View slidingView;

    protected HeaderVisibilityAnimator(View anchorView, View slidingView, int duration) {
        super(anchorView, duration);
        this.slidingView = slidingView;
        // Registered at construction, so every primary show or hide request slides slidingView.
        addPrimaryAnimator(new SlideAnimatorFactory());
    }

    public static VisibilityAnimator create(View anchorView, View slidingView, int duration) {
        return new HeaderVisibilityAnimator(anchorView, slidingView, duration);
    }

    @Override
    protected boolean hasHeight() {
        // With a zero header height, both the hide offset and the slide distance would be 0, so
        // the animation is skipped until layout.
        return super.hasHeight() && slidingView.getHeight() != 0;
    }

    @Override
    public int getTargetHeight() {
        // Uses the measured height, which is available after the measure pass and before layout.
        return slidingView.getMeasuredHeight();
    }

    @Override
    protected boolean isPrimaryEnabled() {
        return true;
    }

    @Override
    protected boolean isSecondaryEnabled() {
        return true;
    }

    /**
     * Inner class, so each animator reads slidingView's current height when it is built, not when
     * it is registered.
     */
    private class SlideAnimatorFactory implements AnimatorFactory {

        @Override
        public Animator createShowAnimator(int duration) {
            return VisibilityAnimator.createSlideAnimator(
                    slidingView, getShowOffset(), getAnimationDistance(), duration);
        }

        @Override
        public Animator createHideAnimator(int duration) {
            return VisibilityAnimator.createSlideAnimator(
                    slidingView, getHideOffset(), getAnimationDistance(), duration);
        }

        private float getShowOffset() {
            return 0;
        }

        private float getHideOffset() {
            return -slidingView.getHeight();
        }

        /**
         * For a header 120 px tall, the distance is 0 - (-120) = 120, the full travel between the
         * shown and hidden positions.
         */
        private float getAnimationDistance() {
           return getShowOffset() - getHideOffset();
        }
    }

    public static class HidingScrollListener extends RecyclerView.OnScrollListener {
        private final ScrollTracker tracker;

        public HidingScrollListener(Context context, VisibilityController controller) {
            this.tracker = new ScrollTracker(context, controller);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only dy is used; a positive dy (scrolling toward the end) builds up toward hiding,
            // and a negative dy builds up toward showing.
            tracker.onScroll(dy);
        }
    }
}
