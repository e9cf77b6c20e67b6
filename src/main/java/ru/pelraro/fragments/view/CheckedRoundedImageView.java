/*
 * Checkable rounded image that draws a check-mark drawable over the image, driven by
 * android:state_checked. A click toggles the state and may play a view animation loaded from an
 * attribute. setCheckedAnimated records a time 200 ms ahead. Until then,
 * jumpDrawablesToCurrentState leaves the check mark's state transition running rather than
 * snapping it. The listener is called from setChecked, guarded so that a nested call does not
 * notify again.
 */
package ru.pelraro.fragments.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;

import ru.pelraro.mailapp.AppResourceIds;
import ru.pelraro.util.log.Log;

public class CheckedRoundedImageView extends RoundedImageView implements Checkable {

    private static final Log log = Log.getLog(CheckedRoundedImageView.class);

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

	/**
	 * Starts checked; the initial value is never reported to a listener.
	 */
	private boolean checked = true;

    private OnCheckedChangeListener listener;

    /**
     * True while the listener runs. If the listener calls setChecked, the state and drawables
     * still update, but no nested callback fires.
     */
    private boolean broadcasting;

    private Drawable checkMarkDrawable;

    /**
     * -1 means no animation attribute was given, and startAnimation then does nothing.
     */
    private int animationResId;

    /**
     * Measured on the animation clock, as returned by AnimationUtils.currentAnimationTimeMillis.
     */
    private long lastToggleTime;

    public CheckedRoundedImageView(Context context) {
        this(context, null);
    }

    public CheckedRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckedRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        final TypedArray checkMarkreader = context.getTheme().obtainStyledAttributes(attrs,
                AppResourceIds.StyleableAttrs.attrsCheckMark, 0, 0);
        final TypedArray animationReader = context.getTheme().obtainStyledAttributes(attrs,
                AppResourceIds.StyleableAttrs.attrsAnimation, 0, 0);

        // Both arrays are recycled in finally, even if reading a value throws.
        try {
            checkMarkDrawable = checkMarkreader.getDrawable(0);
            animationResId = animationReader.getResourceId(0, -1);
            if (checkMarkDrawable != null) {
                // Drawing must be enabled for the check mark to be painted. The callback lets the
                // drawable's own invalidations redraw this view.
                setWillNotDraw(false);
                checkMarkDrawable.setCallback(this);
            }
        } finally {
            checkMarkreader.recycle();
            animationReader.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (!broadcasting) {
                broadcasting = true;
                if (listener != null) {
                    // The listener gets the new state.
                    listener.onCheckedChanged(CheckedRoundedImageView.this.checked, this);
                }
                broadcasting = false;
            }
        }
    }

    public void setCheckedAnimated(boolean checked, boolean animated) {
        // A non-animated call sets the time to now, which allows immediate jumps again.
        lastToggleTime = AnimationUtils.currentAnimationTimeMillis() + 
                (animated ? 200 : 0);
        if (animated) {
            // Flipping the field first guarantees that setChecked sees a change. For example,
            // calling setCheckedAnimated(true, true) on a view that is already checked still
            // refreshes the drawable state and notifies the listener with true.
            this.checked = !checked;
            startAnimation();
        }
        setChecked(checked);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new state.
        toggleAnimated(true);
        return super.performClick();
    }

    public void toggleAnimated(boolean animated) {
        setCheckedAnimated(!isChecked(), animated);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The check mark is drawn after the superclass has drawn, so it sits on top of the image.
        super.dispatchDraw(canvas);
        if (checkMarkDrawable != null) {
            final int leftSpace = getPaddingLeft();
            final int rightSpace = getPaddingRight();
            final int topSpace = getPaddingTop();
            final int bottomSpace = getPaddingBottom();
            
            checkMarkDrawable.setBounds(leftSpace, topSpace, 
                    getWidth() - leftSpace - rightSpace, 
                    getHeight() - topSpace - bottomSpace);
            checkMarkDrawable.draw(canvas);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot makes room for state_checked when it is merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        return checked ? mergeDrawableStates(drawableState, CHECKED_STATE_SET) : drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (checkMarkDrawable != null) {
            // The check mark follows the view's state, and the view redraws to show it.
            checkMarkDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        super.verifyDrawable(dr);
        return true; // accept every drawable, whatever its callback
    }
    
    @TargetApi(11)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Within 200 ms of an animated toggle the jump is skipped, so the check mark's transition
        // plays out.
        if (AnimationUtils.currentAnimationTimeMillis() >= lastToggleTime 
                && checkMarkDrawable != null) {
            checkMarkDrawable.jumpToCurrentState();
        }
    }
    
    private void startAnimation() {
        if (animationResId != -1) {
            setAnimation(AnimationUtils.loadAnimation(getContext(), animationResId));
        }
    }
    
    /**
     * Callback invoked when the checked state of the view changes.
     */
    public static interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the view has changed.
         *
         * @param isChecked The new checked state of buttonView.
         * @param buttonView The view whose state has changed.
         */
        void onCheckedChanged(boolean isChecked, View buttonView);
    }
}
