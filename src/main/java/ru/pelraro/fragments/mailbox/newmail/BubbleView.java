/*
 * A RelativeLayout that paints an optional drawable over its children, adds an "invalid" drawable
 * state, applies a scale-in or scale-out animation when selection changes, and can report one
 * child's baseline as its own. The constructor reads the drawable and the baseline child index
 * from XML attributes, then loads both animations from resources. setInvalid feeds
 * onCreateDrawableState, which merges the extra state and pushes the result into the overlay
 * drawable.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.my.mail.R;

import ru.pelraro.mailapp.StyleableAttrs;

public class BubbleView extends RelativeLayout {

    /**
     * Index passed straight to getChildAt in getBaseline. It comes from XML in readAttributes or
     * from setBaselineChild.
     */
    private int baselineChildIndex = -1;

    /**
     * Set by the first onLayout and never cleared. Before layout the child tops are not valid, so
     * getBaseline falls back to the superclass.
     */
    private boolean laidOut = false;

    /**
     * Painted in draw after super.draw, so it covers the view's own background and its children.
     * It is null when the attribute is absent.
     */
    private Drawable backgroundDrawable;
    private Animation scaleInAnimation;
    private Animation scaleOutAnimation;


    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
        loadAnimations(context);
    }

    private void readAttributes(AttributeSet attrs) {
        // Two styled arrays are read: index 0 of the first holds the overlay drawable, and index 0
        // of the second holds the baseline child index. The finally block recycles both even if a
        // read throws.
        TypedArray wrappedStyledAttributes = getContext().obtainStyledAttributes(attrs, StyleableAttrs.bubbleViewAttrs, 0, 0);
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, StyleableAttrs.baselineChildAttrs);
        try {
            backgroundDrawable = wrappedStyledAttributes.getDrawable(0);
            baselineChildIndex = styledAttributes.getInteger(0, -1);
        } finally {
            wrappedStyledAttributes.recycle();
            styledAttributes.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (null != backgroundDrawable) {
            // Bounds are reset on every draw so the drawable follows the current width and height.
            backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            backgroundDrawable.draw(canvas);
        }
    }

    public void setInvalid(boolean invalid) {
        // Only a real change calls refreshDrawableState, which runs onCreateDrawableState again.
        if (this.invalid != invalid) {
            this.invalid = invalid;
            refreshDrawableState();
        }
    }

    private boolean invalid;

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes the invalid state into
        // the array's free space.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (invalid) {
            mergeDrawableStates(drawableState, new int[]{R.attr.invalid});
        }
        if (null != backgroundDrawable) {
            // backgroundDrawable is not the view's real background, so View never updates its
            // state. The merged state is pushed here instead.
            backgroundDrawable.setState(drawableState);
        }
        return drawableState;
    }

    public void updateAnimation() {
        applyAnimation();
    }

    protected void applyAnimation() {
        setAnimation(getCurrentAnimation());
    }

    public Animation getCurrentAnimation() {
        return (!isSelected()) ? scaleInAnimation : scaleOutAnimation;
    }

    @Override
    public void setSelected(boolean selected) {
        if (isSelected() != selected) {
            // This runs before super.setSelected, so getCurrentAnimation still sees the old state.
            // Going from unselected to selected therefore applies scaleInAnimation.
            updateAnimation();
        }
        super.setSelected(selected);
    }

    private void loadAnimations(Context context) {
        scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        laidOut = true;
    }

    @Override
    public int getBaseline() {
        // A negative index falls back to the superclass; index 0 and above use that child.
        if (baselineChildIndex >= 0 && laidOut) {
            View baselineChild = getChildAt(baselineChildIndex);
            MarginLayoutParams lp = (MarginLayoutParams) baselineChild.getLayoutParams();
            // The result is measured from this view's top. For example, a child topMargin of 4, a
            // child top of 20 and a child baseline of 14 give 38.
            return lp.topMargin + (baselineChild.getTop() + baselineChild.getBaseline());
        }
        return super.getBaseline();
    }

    /**
     * @param index The index of the child that should be used for calculating baseline. Defaults to
     *                  <tt>-1</tt>, which indicates to use the view's superclass baseline.
     */
    public void setBaselineChild(int index) {
        baselineChildIndex = index;
    }

}
