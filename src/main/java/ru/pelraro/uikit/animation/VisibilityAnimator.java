/*
 * Tracks two visibility flags, primary and secondary, and turns each change into a single
 * AnimatorSet whose show or hide animators come from registered factories and play together. A
 * request made before the anchor has a height is only stored as pending, and scheduleInitialUpdate
 * applies it with zero duration on the next pre-draw. ScrollTracker adds up scroll deltas and
 * calls VisibilityController.setState once they pass the touch slop. AbstractVisibilityHost keeps
 * a set of Conditions; if any one is unmet, the tracker forces the visible state.
 */
package ru.pelraro.uikit.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class VisibilityAnimator {
    private final View anchorView;
    private final int duration;
    private AnimatorSet animatorSet;
    /**
     * Held in HashSets, so adding the same factory twice has no effect and the order of animators
     * in the set is unspecified.
     */
    private Set<AnimatorFactory> primaryAnimators = new HashSet<>();
    private Set<AnimatorFactory> secondaryAnimators = new HashSet<>();
    private boolean primaryVisible = true;
    private boolean secondaryVisible = true;
    /**
     * Pending flags record the last requested state even when it was not applied, so the initial
     * update can replay it.
     */
    private boolean pendingPrimaryVisible = primaryVisible;
    private boolean pendingSecondaryVisible = secondaryVisible;

    protected VisibilityAnimator(View anchorView, int duration) {
        this.anchorView = anchorView;
        this.duration = duration;
    }

    protected abstract boolean isPrimaryEnabled();

    protected abstract boolean isSecondaryEnabled();

    protected void cancelAnimation() {
        // Cancelling the running set keeps the old and new animators from driving the same
        // property at once.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    public void scheduleInitialUpdate() {
        final View rootView = anchorView.getRootView();
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on the first pre-draw so the instant update runs only once; returning
                // true lets that frame draw.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                applyVisibleState(pendingPrimaryVisible, pendingSecondaryVisible, true);
                return true;
            }
        });
    }

    public final void addPrimaryAnimator(AnimatorFactory animatorFactory) {
        primaryAnimators.add(animatorFactory);
    }

    public final void addSecondaryAnimator(AnimatorFactory animatorFactory) {
        secondaryAnimators.add(animatorFactory);
    }

    public final void removeAnimator(AnimatorFactory animatorFactory) {
        primaryAnimators.remove(animatorFactory);
        secondaryAnimators.remove(animatorFactory);
    }

    public void setVisibleState(boolean primaryVisible, boolean secondaryVisible) {
        applyVisibleState(primaryVisible, secondaryVisible, false);
    }

    private void applyVisibleState(boolean primaryVisible, boolean secondaryVisible,
                                   boolean instant) {
        // instant forces a rebuild even when nothing changed, so the first pass snaps views to the
        // stored state.
        boolean changed = this.primaryVisible != primaryVisible || this.secondaryVisible != secondaryVisible;
        // With no height, the current flags stay as they are and only the pending ones below are
        // updated.
        if (hasHeight() && (changed || instant)) {
            this.primaryVisible = primaryVisible;
            this.secondaryVisible = secondaryVisible;
            cancelAnimation();
            animatorSet = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            // A zero duration makes the slide speed in createSlideAnimator infinite, so every
            // slide lasts 0 ms and jumps straight to its target.
            int duration = instant ? 0 : this.duration;
            if (isPrimaryEnabled()) {
                for (AnimatorFactory factory : primaryAnimators) {
                    Animator animator;
                    if (this.primaryVisible) {
                        animator = factory.createShowAnimator(duration);
                    } else {
                        animator = factory.createHideAnimator(duration);
                    }
                    animators.add(animator);
                }
            }
            if (isSecondaryEnabled()) {
                for (AnimatorFactory factory : secondaryAnimators) {
                    Animator animator;
                    if (this.secondaryVisible) {
                        animator = factory.createShowAnimator(duration);
                    } else {
                        animator = factory.createHideAnimator(duration);
                    }
                    animators.add(animator);
                }
            }
            // The list is empty when both groups are disabled or hold no factories; the new set is
            // then left unstarted.
            if (animators.size() > 0) {
                animatorSet.playTogether(animators.toArray(new Animator[animators.size()]));
                animatorSet.start();
            }
        }
        pendingPrimaryVisible = primaryVisible;
        pendingSecondaryVisible = secondaryVisible;
    }

    public boolean isPrimaryVisible() {
        return primaryVisible;
    }

    public boolean isSecondaryVisible() {
        return secondaryVisible;
    }

    // The duration scales with the remaining distance so the slide keeps the speed fullDistance / fullDuration.
    public static ObjectAnimator createSlideAnimator(View view, float targetValue, float fullDistance, float fullDuration) {
        float start = view.getY();
        float stop = targetValue;
        float distance = Math.abs(stop - start);
        // Example: y = -40, target 0, fullDistance 120, fullDuration 300 gives a speed of 0.4 px
        // per ms, so 40 px takes 100 ms.
        int durationMs = (int) (distance / (fullDistance / fullDuration));
        // Starting from the view's current y lets an interrupted slide continue from where it was
        // cancelled.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "y", start, stop);
        anim.setDuration(durationMs);
        return anim;
    }

    protected boolean hasHeight() {
        // A zero anchor height is read as not yet laid out.
        return anchorView.getHeight() != 0;
    }

    public abstract int getTargetHeight();

    /**
     * Each Condition is a veto on hiding: ScrollTracker keeps the view visible while any one of
     * them is unmet.
     */
    public interface Condition {
        boolean isSatisfied();
    }

    public interface VisibilityController {
        void addListener(Condition condition);
        void setState(boolean visibilityEnabled);
        boolean allConditionsMet();
        void removeListener(Condition condition);
    }

    public abstract static class AbstractVisibilityHost implements VisibilityController {
        private Set<Condition> listeners = new HashSet<>();

        @Override
        public void addListener(Condition listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(Condition listener) {
            listeners.remove(listener);
        }

        protected Set<Condition> getListeners() {
            return listeners;
        }

        @Override
        public boolean allConditionsMet() {
            for (Condition listener : getListeners()) {
                if (!listener.isSatisfied()) {
                    return false;
                }
            }
            return true;
        }
    }

    public interface AnimatorFactory {
        Animator createShowAnimator(int duration);

        Animator createHideAnimator(int duration);
    }

    public static class ScrollTracker {
        private final VisibilityController controller;
        private final int touchSlop;
        private int accumulatedScroll = 0;

        public ScrollTracker(Context context, VisibilityController controller) {
            this.controller = controller;
            ViewConfiguration config = ViewConfiguration.get(context);
            this.touchSlop = config.getScaledTouchSlop();
        }

        public void onScroll(int dy) {
            // Any unmet condition forces the visible state and leaves the accumulated scroll
            // untouched.
            if (!controller.allConditionsMet()) {
                controller.setState(true);
                return;
            }
            // A change of direction restarts the sum, so only travel in the current direction
            // counts. Example with a slop of 16: 10 then 10 gives 20 and hides; then -5 resets to
            // -5; then -15 gives -20 and shows.
            if (isDirectionChanged(dy)) {
                accumulatedScroll = dy;
            } else {
                accumulatedScroll += dy;
            }
            // setState is called on every scroll event beyond the slop, not only when the slop is
            // first crossed; within ±slop nothing is called.
            if (accumulatedScroll > touchSlop) {
                controller.setState(false);
            } else if (accumulatedScroll < -touchSlop) {
                controller.setState(true);
            }
        }

        private boolean isDirectionChanged(int dy) {
            // A zero dy or a zero sum never counts as a change of direction.
            return (accumulatedScroll > 0 && dy < 0) || (accumulatedScroll < 0 && dy > 0);
        }
    }
}
