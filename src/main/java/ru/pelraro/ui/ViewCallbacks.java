package ru.pelraro.ui;

import ru.pelraro.uikit.animation.VisibilityAnimator;

/**
 * An activity whose bars hide and show as its content scrolls; its fragments join their own views
 * to the same animation.
 */
public interface ViewCallbacks {

    VisibilityAnimator getVisibilityAnimator();

    VisibilityAnimator.VisibilityController getVisibilityController();

    /**
     * Where fragments register the animators of their own views (a floating menu) to move with
     * the bars; null while the activity has no bar animator.
     */
    default AnimatorFactories getAnimatorFactories() {
        VisibilityAnimator animator = getVisibilityAnimator();
        return animator == null ? null : new AnimatorFactories(animator);
    }

    /**
     * Adds and removes secondary animators of the activity's bar animator.
     */
    final class AnimatorFactories {

        private final VisibilityAnimator mAnimator;

        AnimatorFactories(VisibilityAnimator animator) {
            mAnimator = animator;
        }

        public void register(VisibilityAnimator.AnimatorFactory factory) {
            mAnimator.addSecondaryAnimator(factory);
        }

        public void unregister(VisibilityAnimator.AnimatorFactory factory) {
            mAnimator.removeAnimator(factory);
        }
    }
}
