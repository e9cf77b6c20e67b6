/*
 * A snackbar container that reads width limits and elevation from snackbar style attributes, finds
 * its text and action button once inflation finishes, and in onMeasure chooses between a
 * side-by-side and a stacked arrangement. Measuring runs in up to three passes: a normal pass, a
 * second pass clamped to maxWidth when the first result is wider, and a last pass only when
 * updateLayout changed the orientation or the text's vertical padding. Layout, attach and detach
 * events are passed on to optional listeners held in fields.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.design.R;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.util.log.Log;

public class MailSnackBarLayout extends LinearLayout {
    private static final Log LOG = Log.getLog(MailSnackBarLayout.class);

    /**
     * Found by id in onFinishInflate, so both are null until inflation has finished; onMeasure
     * dereferences both.
     */
    private TextView text;
    private Button actionButton;

    /**
     * Pixel limits from the styled attributes, -1 when the attribute is absent; onMeasure only
     * applies a limit greater than 0.
     */
    private int maxWidth;
    private int maxActionWidth;

    /**
     * Optional callbacks; every event handler checks them for null before calling.
     */
    private LayoutListener layoutListener;
    private AttachListener attachListener;

    public MailSnackBarLayout(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the styled attributes and sets clickability and accessibility;
     * the other constructors leave both limits at 0, which onMeasure treats as no limit.
     */
    public MailSnackBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnackbarLayout);
        maxWidth = a.getDimensionPixelSize(0, -1);
        maxActionWidth = a.getDimensionPixelSize(2, -1);
        // Elevation is set only when the attribute is present; otherwise the view's existing
        // elevation is left unchanged.
        if (a.hasValue(1))
            ViewCompat.setElevation(this, a.getDimensionPixelSize(1, 0));
        // Returns the TypedArray for reuse, so no value may be read from it after this line.
        a.recycle();
        setClickable(true);
        // A polite live region lets accessibility services announce text changes without
        // interrupting speech already in progress.
        ViewCompat.setAccessibilityLiveRegion(this, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public MailSnackBarLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MailSnackBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids come from the app's R, unlike the design library R used for the styleable
        // above.
        text = (TextView)findViewById(com.my.mail.R.id.snackbar_text);
        text.setMaxLines(3);
        actionButton = (Button)findViewById(com.my.mail.R.id.snackbar_action);
    }

    public TextView getText() {
        return text;
    }

    public Button getActionButton() {
        return actionButton;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: with maxWidth 600 and a first measured width of 720, the width spec becomes
        // EXACTLY 600 and the children are measured again, so the text wraps within 600.
        if (maxWidth > 0 && getMeasuredWidth() > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        int twoLinePadding = getResources().getDimensionPixelSize(com.my.mail.R.dimen.design_snackbar_padding_vertical_2lines);
        int onelinePadding = getResources().getDimensionPixelSize(com.my.mail.R.dimen.design_snackbar_padding_vertical);
        // The line count comes from the text layout built by the measure pass above, so it
        // reflects the clamped width.
        boolean isMultiLine = this.text.getLayout().getLineCount() > 1;
        // Stacked case example: with paddings of 24 and 14 px the text gets 24 on top and 24 - 14
        // = 10 at the bottom.
        boolean changed = false;
        // A multi-line text with a wide action stacks the action below the text
        if (isMultiLine && this.maxActionWidth > 0 && this.actionButton.getMeasuredWidth() > this.maxActionWidth)
            changed = this.updateLayout(1, twoLinePadding, twoLinePadding - onelinePadding);
        else {
            // Outside the stacked case the row stays horizontal, with the same padding on both
            // sides of the text, chosen by line count.
            int _padding = isMultiLine ? twoLinePadding : onelinePadding;
            changed = this.updateLayout(0, _padding, _padding);
        }

        // Orientation or padding changes alter the children's sizes, so they are measured again,
        // with the clamped width spec if clamping happened.
        if (changed)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The listener runs after super.onLayout, so the children already have their positions
        // when it is called.
        super.onLayout(changed, l, t, r, b);
        if (this.layoutListener != null)
            this.layoutListener.onViewLayout(this, l, t, r, b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.attachListener != null)
            this.attachListener.onAttached(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.attachListener != null)
            this.attachListener.onDetached(this);
    }

    /**
     * Orientation values follow LinearLayout, where 0 is horizontal and 1 is vertical; returns
     * true if either the orientation or the padding differed, so onMeasure can skip the extra pass
     * when nothing changed.
     */
    private boolean updateLayout(int orientation, int topPadding, int bottomPadding) {
        boolean updated = false;
        if (orientation != this.getOrientation()) {
            this.setOrientation(orientation);
            updated = true;
        }

        if (this.text.getPaddingTop() != topPadding || this.text.getPaddingBottom() != bottomPadding) {
            setVerticalPadding(this.text, topPadding, bottomPadding);
            updated = true;
        }

        return updated;
    }

    private static void setVerticalPadding(View view, int paddingTop, int paddingBottom) {
        // Relative padding is rewritten through start and end so right-to-left layouts keep their
        // horizontal padding; otherwise left and right are kept.
        if (ViewCompat.isPaddingRelative(view)) {
            ViewCompat.setPaddingRelative(view, ViewCompat.getPaddingStart(view), paddingTop, ViewCompat.getPaddingEnd(view), paddingBottom);
        } else {
            view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), paddingBottom);
        }

    }

    /**
     * Receives this layout from onAttachedToWindow and onDetachedFromWindow.
     */
    interface AttachListener {
        void onAttached(View view);

        void onDetached(View view);
    }

    /**
     * Receives the same parent-relative bounds that were passed to onLayout.
     */
    interface LayoutListener {
        void onViewLayout(View view, int left, int top, int right, int bottom);
    }
}
