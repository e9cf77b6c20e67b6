/*
 * Lays out one mail-list row as a ViewGroup. It holds a subject view and a divider, both
 * registered by id as they are added, and a content view supplied by the subclass. onMeasure
 * measures the divider and content with the parent's specs, then measures the text row in the
 * width left after the content and the padding. onLayout puts the content at the left, the row to
 * its right, and the divider at the top or bottom according to DividerAlignment. Every helper
 * casts child params to MarginLayoutParams, and the generateLayoutParams overrides make sure
 * children get them.
 */
package ru.pelraro.fragments.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractMailsItemView", logLevel = Level.V)
public abstract class AbstractMailsItemView extends ViewGroup {

    private static final Log log = Log.getLog(AbstractMailsItemView.class);

    /**
     * Positions are relative to this view: the top and bottom edges are computed from the view's
     * own height (b - t) rather than from the parent's coordinates. For example, with BOTTOM, a
     * row 100 tall and a divider 2 tall, the divider is placed from y 98 to y 100.
     */
    public static enum DividerAlignment {
        TOP {
            @Override
            void layout(View view, int l, int t, int r, int b) {
                view.layout(l, 0, r- l, view.getMeasuredHeight());
            }
        },

        BOTTOM {
            @Override
            void layout(View view, int l, int t, int r, int b) {
                view.layout(l, b - t - view.getMeasuredHeight(), r - l, b - t);
            }
        };

        abstract void layout(View view, int l, int t, int r, int b);
    }

    private DividerAlignment dividerAlignment = DividerAlignment.BOTTOM;

    private View divider;
    private View subject;

    /**
     * Fixed, ordered list of children measured as one line. getChildren returns a read-only view
     * of the list.
     */
    protected static class ChildRow {
        private final List<MeasuredChild> children;

        static ChildRow of(MeasuredChild... children) {
            return new ChildRow(children);
        }

        private ChildRow(@NonNull MeasuredChild[] children) {
            this.children = Arrays.asList(children);
        }

        List<MeasuredChild> getChildren() {
            return Collections.unmodifiableList(children);
        }
    }

    /**
     * Pairs a view with its measure specs. The "measured" flag does not mean the view was already
     * measured: in measureRow it marks the child that takes the leftover width. Spec 0 is
     * UNSPECIFIED with size 0, so a child with no setWidth call measures to its own wish.
     */
    protected static class MeasuredChild {
        private boolean measured;
        private int widthSpec = 0;
        private int heightSpec = 0;
        private View view;

        private MeasuredChild(@NonNull View view) {
            this.view = view;
        }

        static MeasuredChild of(@NonNull View view) {
            return new MeasuredChild(view);
        }

        boolean isMeasured() {
            return measured;
        }

        int getWidthSpec() {
            return widthSpec;
        }

        int getHeightSpec() {
            return heightSpec;
        }

        View getView() {
            return view;
        }

        MeasuredChild markMeasured() {
            measured = true;
            return this;
        }

        /**
         * AT_MOST lets the child be narrower than size but never wider.
         */
        MeasuredChild setWidth(int size) {
            widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
            return this;
        }
    }

    public AbstractMailsItemView(Context context) {
        this(context, null);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Children can draw outside the padding. Being clickable lets the row receive the touches
        // that drive the ripple hotspot below.
        setClipToPadding(false);
        setClickable(true);
    }

    @Override
    public void addView(View child, LayoutParams params) {
        // Registering first means a child with an unexpected id throws before it is attached.
        registerChild(child);
        super.addView(child, params);
    }

    public void setDividerAlignment(DividerAlignment dividerAlignment) {
        this.dividerAlignment = dividerAlignment;
    }

    /**
     * Each role holds the last child added with that id. Getters return null for roles not yet
     * added, and onMeasure and onLayout call methods on subject, divider and content, so all three
     * must exist before the first measure.
     */
    protected void registerChild(View child) {
        switch (child.getId()) {
            case R.id.subject:
                subject = child;
                break;
            case R.id.divider:
                divider = child;
                break;
            default:
                throw new IllegalArgumentException("Unexpected child view id!");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the spec is used, so the row always takes the full width it is offered,
        // whatever the mode.
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        measureChild(getDivider(), widthMeasureSpec, heightMeasureSpec);
        measureChild(getContent(), widthMeasureSpec, heightMeasureSpec);
        // The row gets what is left after the content's footprint and the padding. For example, a
        // 720 px width with content 96 wide, margins of 16 on each side and no padding leaves 720
        // - 128 = 592.
        measureContent(width - horizontalMarginSize(getContent()) - getPaddingLeft() - getPaddingRight());

        setMeasuredDimension(width, computeContentHeight() + getPaddingTop() + getPaddingBottom());
    }

    /**
     * By default the row holds only the subject, marked as the extendable child, so it is measured
     * to exactly the remaining width.
     */
    protected void measureContent(int width) {
        measureRow(width, ChildRow.of(
                MeasuredChild.of(getSubject()).markMeasured()
        ));
    }

    /**
     * Unmarked visible children are measured with their own specs, and their footprints are
     * subtracted wherever they sit in the row. The last marked visible child then gets whatever is
     * left, EXACTLY. For example, from 592, a date view 100 wide with margins of 8 on each side
     * leaves 476 for the subject. The extendable child's own margins are not subtracted.
     */
    protected void measureRow(int width, ChildRow childRow) {
        MeasuredChild extendableChild = null; // last visible marked child takes the remaining width

        for (MeasuredChild measuredChild : childRow.getChildren()) {
            View view = measuredChild.getView();

            if (view.getVisibility() == GONE) {
                continue;
            }

            if (!measuredChild.isMeasured()) {
                view.measure(measuredChild.getWidthSpec(),
                        measuredChild.getHeightSpec());
                width -= horizontalMarginSize(view);
            } else {
                extendableChild = measuredChild;
            }
        }

        if (extendableChild != null) {
            // Clamping keeps the spec size non-negative when unmarked children use more than the
            // available width.
            width = width <= 0 ? 0 : width;
            extendableChild.getView().measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    extendableChild.getHeightSpec());
        }
    }

    /**
     * Sums the footprints of getChildViews as if stacked, then takes the larger of that sum and
     * the content's footprint. For example, a subject 40 tall with margins of 4 gives 48; content
     * 56 tall gives 56.
     */
    private int computeContentHeight() {
        int result = 0;
        for (View child : getChildViews()) {
            result += verticalMarginSize(child);
        }

        return Math.max(result, verticalMarginSize(getContent()));
    }

    /**
     * Subclasses override this to add further stacked rows to the height sum; a new list is built
     * on every call.
     */
    protected List<View> getChildViews() {
        List<View> result = new ArrayList<View>();
        result.add(getSubject());

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // RippleDrawable and setHotspot need API 21. Cancel events are skipped, so the hotspot
        // stays at the last real touch point. Interception itself is left to the superclass.
        if (Build.VERSION.SDK_INT >= 21) {
            if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                Drawable background = getBackground();
                if (background instanceof RippleDrawable) {
                    background.setHotspot(event.getX(), event.getY());
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int contentLeft = getPaddingLeft() + horizontalMarginSize(getContent());
        final int contentTop = getPaddingTop();
        // This is the subject's footprint plus the content's footprint, so verticalGap works out
        // to half the subject's footprint.
        final int height = verticalMarginSize(getSubject()) + verticalMarginSize(getContent());

        final int verticalGap = (height - verticalMarginSize(getContent())) / 2;
        // The content moves down by a positive gap. For example, with a subject footprint of 48,
        // the gap is 24 and the content's top is paddingTop + 24 + its top margin.
        layoutContent(getPaddingLeft(), offsetPositive(getPaddingTop(), verticalGap));

        // offsetNegative moves the row only when the gap is negative, which needs negative
        // margins; otherwise the row starts at paddingTop.
        layoutRow(contentLeft, offsetNegative(contentTop, verticalGap));

        // The divider is handled last because DividerAlignment only needs this view's bounds, not
        // the other children's positions.
        dividerAlignment.layout(getDivider(), l, t, r, b);
    }

    /**
     * Returns the bottom of the baseline view, so a subclass that stacks further rows can start
     * the next row from it.
     */
    protected int layoutRow(int left, int top) {
        return layoutViews(left, top, 0, getSubject());
    }

    /**
     * Lays out views in a row (in one line)
     *
     * @param baselineViewIndex index of the view placed at top; the other views align to its baseline
     * @return bottom of the baseline view including its bottom margin
     */
    protected int layoutViews(int left, int top, int baselineViewIndex, View... views) {
        final View baselineView = views[baselineViewIndex];
        final MarginLayoutParams baseParams = (MarginLayoutParams) baselineView.getLayoutParams();
        // The baseline view's top margin is applied once here. Other views then shift by their
        // baseline difference plus their own top margin minus their bottom margin.
        top += baseParams.topMargin;

        for (View view : views) {
            if (view.getVisibility() == GONE) {
                continue;
            }

            final MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            left += params.leftMargin;

            int actualTop = top;
            if (view != baselineView) {
                actualTop += baselineOffset(view, baselineView.getBaseline()) + params.topMargin
                        - params.bottomMargin;
            }
            view.layout(left, actualTop, left + view.getMeasuredWidth(), actualTop + view.getMeasuredHeight());
            // GONE views are skipped above, so they take no horizontal space.
            left += view.getMeasuredWidth() + params.rightMargin;
        }

        // This reads the bounds from the last layout. If the baseline view is GONE, it is not laid
        // out in this call, and its previous bottom is returned.
        final int lowestViewTop = baselineView.getBottom() + baseParams.bottomMargin;
        return lowestViewTop;
    }

    /**
     * Places the content view, offset by its own margins.
     */
    protected void layoutContent(int left, int top) {
        final MarginLayoutParams params = (MarginLayoutParams) getContent().getLayoutParams();
        top += params.topMargin;
        left += params.leftMargin;
        getContent().layout(left, top,
                left + getContent().getMeasuredWidth(), top + getContent().getMeasuredHeight());
    }

    /**
     * Both helpers only ever move a value down. offsetPositive adds only positive offsets, and
     * offsetNegative subtracts only negative ones; for example, offsetNegative(10, -6) = 16.
     */
    protected int offsetPositive(int input, int offset) {
        return offset > 0 ? input + offset : input;
    }

    protected int offsetNegative(int input, int offset) {
        return offset < 0 ? input - offset : input;
    }

    /**
     * getBaseline returns -1 when a view has no baseline. The bottom edge is then used instead, so
     * for example an icon 24 tall next to text with baseline 30 is shifted down by 6 and sits on
     * the baseline.
     */
    private int baselineOffset(View view, int targetBaseLine) {
        int viewBaseline = view.getBaseline();
        if (viewBaseline < 0) {
            viewBaseline = view.getMeasuredHeight();
        }
        return targetBaseLine - viewBaseline;
    }

    /**
     * This is the full vertical space a child takes. The cast fails unless the child has
     * MarginLayoutParams.
     */
    protected int verticalMarginSize(View view) {
        final MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        return params.topMargin + view.getMeasuredHeight() + params.bottomMargin;
    }

    protected int horizontalMarginSize(View view) {
        final MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        return params.leftMargin + view.getMeasuredWidth() + params.rightMargin;
    }

    /**
     * These overrides give every child MarginLayoutParams, which the casts in the measure and
     * layout helpers rely on.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Keeps the source's width and height when params of another type are converted.
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    public View getDivider() {
        return divider;
    }

    protected abstract View getContent();

    public View getSubject() {
        return subject;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void jumpDrawablesToCurrentState() {
        // do nothing
    }

    @Override
    public void childDrawableStateChanged(View child) {
        super.childDrawableStateChanged(child);
    }
}
