package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

/**
 * Shows one of its children at a time (index 0 or 1 for the emoji/keyboard toggle and the file
 * picker's buttons). Switching to an index runs the animator set for it, while animation is
 * enabled.
 */
public class AnimatedViewSwitcher extends FrameLayout {

    private final SparseArray<Animator> animators = new SparseArray<>();
    private int currentIndex;
    private boolean animationEnabled = true;

    public AnimatedViewSwitcher(Context context) {
        super(context);
    }

    public AnimatedViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedViewSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setAnimator(int index, Animator animator) {
        animators.put(index, animator);
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    /**
     * Switches between the first two states.
     */
    public void toggle() {
        showChild(currentIndex == 0 ? 1 : 0);
    }

    public void showChild(int index) {
        currentIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
        }
        Animator animator = animators.get(index);
        if (animationEnabled && animator != null) {
            animator.start();
        }
    }
}
