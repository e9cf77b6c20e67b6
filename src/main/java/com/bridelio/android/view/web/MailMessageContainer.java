/*
 * Lays out a header view, a MailWebView and a footer in one ViewGroup and scrolls them as one
 * continuous document. Every vertical scroll passes as a delta through a chain of consumers. The
 * chain first slides the header off, then scrolls inside the web view, then lifts the web view by
 * an extra overscroll, then slides the footer in; scrolling back runs the chain in reverse. Deltas
 * come from touch drags, flings run by MailMessageScroller, mouse wheels, or the web view
 * scrolling itself. The container's scroll position is not stored but rebuilt by summing the
 * header offset, web view scroll, overscroll and footer offset, while horizontal scrolling goes
 * only to the web view. Touch handling classes each gesture as horizontal or vertical to decide
 * whether the container takes it from its children.
 */
package com.bridelio.android.view.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * setHeader must be called before the first measure or layout: mHeader is only assigned there, and
 * onMeasure, onLayout and the height getters dereference it.
 */
@LogConfig(logTag = "MailMessageContainer", logLevel = Level.V)
public class MailMessageContainer extends ViewGroup implements MailMessageScroller.ScrollingListener {

    private static final float SCALE_FACTOR_ZOOM_IN = 1.4f;
    /**
     * Single instances shared by ContainerScroller and checkVerticalBounds, so both act on the
     * same offsets.
     */
    private final WebViewInnerScroller mWebViewInnerScroller = new WebViewInnerScroller();
    private final HeaderScroller mHeaderScroller = new HeaderScroller();
    private final FooterScroller mFooterScroller = new FooterScroller();
    /**
     * Display size in pixels, read once; mouse wheel steps scale against it, not against the
     * container's size.
     */
    private final int mDisplayHeight;
    private final int mDisplayWidth;
    private final GestureDetector mGestureDetector;
    private ClickListener mClickListener;

    /**
     * Fraction of the display size moved per wheel step, read from a float dimension resource.
     */
    private final float mMouseScrollPercent;

    private MailWebView mWebView;
    private View mHeader;
    private View mFooter;
    /**
     * Height given through setContentHeight; used alone when mUsingJsCalculatedHeight is set,
     * otherwise as a lower bound on the web view's own content height.
     */
    private int mContentHeight;
    private boolean mAttachedToWindow = false;
    /**
     * Three of the four parts of the container's vertical offset, the fourth being the web view's
     * scrollY; onLayout zeroes them and replays the saved total through the consumers.
     */
    private int mWebViewOverScroll;
    private int mHeaderScrollY = 0;
    private int mFooterScrollY = 0;
    private boolean mUsingJsCalculatedHeight;
    private int mTouchSlop;

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureListener();
    private final MailWebView.OnScrollChangeListener mWebViewScrollListener = new WebViewScrollListener();


    /**
     * Reset on each ACTION_DOWN in dispatchTouchEvent: whether the gesture began inside the web
     * view's translated bounds, and whether the drag has since been classed as horizontal or
     * vertical. Both class flags can end up set in one gesture, since neither is cleared until the
     * next down.
     */
    private boolean mIsStartGestureOnWebView;
    private boolean mIsNeedScrollChildVertically;
    private boolean mIsNeedScrollChildHorizontally;

    private OnScrollListener mScrollListener;
    private VisibilityAnimator mToolbarAnimator;

    /**
     * Entry point for all container scrolling; it is declared after the three scroller fields
     * because Java runs field initializers in textual order and its constructor adds those
     * instances to its lists.
     */
    private ContainerScroller mContainerScroller = new ContainerScroller();
    /**
     * Runs flings and reports each new position back through onScrollTo.
     */
    private final MailMessageScroller mScroller;
    /**
     * Down position of the current gesture, compared with each move to class the drag.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;

    /**
     * Each consumer applies what fits within its own limits and returns the part it could not
     * absorb: negative when it hit 0, positive when it hit its maximum, 0 otherwise.
     */
    private interface VerticalScrollConsumer {
        int consumeVertical(int dy);
    }

    private interface HorizontalScrollConsumer {
        int consumeHorizontal(int dx);
    }

    /**
     * Turns detector callbacks into container scrolls; horizontal motion counts only for gestures
     * that began on the web view, and vertical motion is dropped for a horizontal drag that began
     * outside it.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean mEnabled = true;

        public GestureListener() {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Detector distances already point in scroll direction, positive moving content up or
            // left, so they go straight to scrollBy.
            final float dxByX = mIsStartGestureOnWebView ? distanceX : 0;
            final float dyByX = mIsNeedScrollChildHorizontally && !mIsStartGestureOnWebView ? 0 : distanceY;
            scrollBy(
                    Math.round(dxByX),
                    Math.round(dyByX));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling velocities point the way the finger moved, opposite to the scroll, so they are
            // negated; the limits are left open because each consumer clamps its own offset when
            // the scroller calls back through onScrollTo.
            final float dxByX = mIsStartGestureOnWebView ? velocityX : 0;
            final float dyByX = mIsNeedScrollChildHorizontally && !mIsStartGestureOnWebView ? 0 : velocityY;
            mScroller.fling(
                    getScrollContainerX(),
                    getScrollContainerY(),
                    -Math.round(dxByX),
                    -Math.round(dyByX),
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent this_e) {
            return this_e.getAction() == MotionEvent.ACTION_UP &&
                    isWebViewContainsPoint(this_e.getX(), this_e.getY());
        }
    }

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the web view layout into this container and reads display size, wheel step, touch
     * slop and the height-source setting once. The footer starts as a bare View that is not added
     * as a child until setFooter replaces it.
     */
    public MailMessageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.web_view, this);
        mUsingJsCalculatedHeight = ConfigurationProvider2
                .from(getContext())
                .getConfiguration()
                .isUsingJsCalculatedHeight();
        mWebView = (MailWebView) findViewById(R.id.web_view);
        mFooter = new View(context);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        mDisplayHeight = getResources().getDisplayMetrics().heightPixels;
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        final TypedValue value = new TypedValue();
        getResources().getValue(R.dimen.percent_one_scroll_mouse_cycle, value, true);
        mMouseScrollPercent = value.getFloat();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // Web view scroll changes come back through checkVerticalBounds, which keeps the header
        // collapsing before the web view scrolls.
        mWebView.setScrollListener(mWebViewScrollListener);
        mScroller = new MailMessageScroller(context, this);
        // Without this the ViewGroup skips its own drawing, and the scroll bars enabled above
        // would not be drawn.
        setWillNotDraw(false);
    }

    private int getHeaderHeight() {
        return mHeader.getHeight();
    }

    private int getFooterHeight() {
        return mFooter.getHeight();
    }

    public MailWebView getWebView() {
        return mWebView;
    }

    @Nullable
    public RecyclerView getAttachGalleryView() {
        // Null when the header has no view with this id.
        return (RecyclerView) mHeader.findViewById(R.id.attachments_gallery);
    }

    public void setNeedDrawBody(boolean need){
        // GONE drops the web view's scroll and overscroll from getScrollContainerY and
        // computeVerticalScrollRange, and makes its consumers pass every delta on unchanged.
        mWebView.setVisibility(need ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sizes the container from the given specs; each child is then measured against that
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        setMeasuredDimension(width, height);

        final int childWidthSpec = MeasureSpec.makeMeasureSpec(
                width, MeasureSpec.EXACTLY);
        // Header height is not constrained by the container height.
        mHeader.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // Content height is the same as the container height.
        mWebView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        
        // The footer, like the header, keeps its natural height.
        mFooter.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
    }


    /**
     * It means, that we have to show footer and hide some part of webView,
     * because it's min height is Screen.Height (for correct scrolling)
     */
    private boolean contentIsBelowBound() {
        // Example: scaled content 700 plus footer 400 in a 1000-px container gives 1100 > 1000, so
        // true.
        return (getScaledContentHeight() + getFooterHeight() + getWebViewVerticalMargin()) > getHeight();
    }

    /**
     * Visible area below webview + scale
     */
    private int computeWebViewAdditionalExtent() {
        // Only content shorter than the web view gets extra extent; taller content scrolls inside
        // the web view instead.
        int scrollExtent = 0;
        if (isContentLessThenView()) {
            final int freeSpace = getWebViewFreeSpace();
            if (freeSpace <= 0) {
                // When zoom makes the content at least as tall as the web view, the extent is how
                // much taller the web view is than the container, floored at 0.
                scrollExtent = Math.max(0, mWebView.getHeight() - getHeight());
            } else if (contentIsBelowBound()) {// It means, that we have to show footer and hide some part of webView, because it's min height is Screen.Height
                if (freeSpace > getFooterHeight()) {// if free space <= footer Height, let's open hole footer
                    scrollExtent = getFooterHeight() - getFooterStartVisiblePart();
                } else {
                    // Worked case: container 1000, header 200, scaled content 700, footer 400.
                    // freeSpace 300 is not above 400, so footerStart = min(400, 1000 - 200 - 700)
                    // = 100 and the extent is 300 - 100 = 200.
                    scrollExtent = freeSpace - getFooterStartVisiblePart();
                }
            }
        }
        return scrollExtent;
    }

    private int getMaxWebViewAdditionalExtent() {
        final int scrollExtent = computeWebViewAdditionalExtent();
        // When the content is shorter and not zoomed past the web view, the header height is taken
        // off; in the example above 200 - 200 gives 0, so WebViewOverScroller passes every delta
        // on to the footer.
        return Math.max(0, isContentLessThenView() && getWebViewFreeSpace() >= 0 ? scrollExtent - getHeaderHeight() : scrollExtent);
    }

    private int getWebViewFreeSpace() {
        // Negative once zoom makes the scaled content taller than the web view.
        return mWebView.getHeight() - getScaledContentHeight();
    }

    private int getMaxFooterScroll() {
        // The whole footer may slide in when content is taller than the web view or fills it after
        // zoom. For shorter content only the part the free space does not show may slide in, e.g.
        // footer 400 with free space 300 allows 100; it is 0 when free space exceeds the footer or
        // content plus footer fit the container.
        int footerScrollLimit = 0;
        if (isContentLessThenView()) {
            if (contentIsBelowBound()) {
                final int webViewFreeSpace = getWebViewFreeSpace();
                if (webViewFreeSpace <= 0) {
                    footerScrollLimit = getFooterHeight();
                } else if (webViewFreeSpace <= getFooterHeight()) {
                    footerScrollLimit = getFooterHeight() - webViewFreeSpace;
                }
            }
        } else {
            footerScrollLimit = getFooterHeight();
        }
        return footerScrollLimit;
    }

    private int getFooterStartVisiblePart() {
        // Part of the footer visible below the content with no scrolling: container height minus
        // header and scaled content, capped at the footer height; negative when those already
        // overflow the container.
        return Math.min(getFooterHeight(), getHeight() - getHeaderHeight() - getScaledContentHeight());
    }

    private int getFooterPaddingBottom() {
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The saved total is replayed at the end so the new sizes re-split it; zeroing the parts
        // and the web view's scrollY first keeps the replay from adding to stale offsets.
        final int oldScrollY = getScrollContainerY();
        mWebViewOverScroll = 0;
        mHeaderScrollY = 0;
        mFooterScrollY = 0;

        final int headerBottom = t + mHeader.getMeasuredHeight();
        final int w = r - l;
        mHeader.layout(0, t, w, headerBottom);

        final int webViewTop = headerBottom + getWebViewVerticalMargin();
        int webViewBottom = webViewTop + mWebView.getMeasuredHeight();

        mWebView.layout(0, webViewTop, w, webViewBottom);
        mWebView.scrollTo(mWebView.getScrollX(), 0);

        // Shorter content gets its footer laid out right under the content rather than under the
        // whole web view; updateFooterY then moves it to follow the web view's current Y.
        if (isContentLessThenView()) {
            webViewBottom = webViewTop + getWebViewContentHeight();
        }
        final int footerBottom = webViewBottom + mFooter.getMeasuredHeight() + getFooterPaddingBottom();
        mFooter.layout(0, webViewBottom, w, footerBottom);
        updateFooterY();
        // scrollTo turns the old total into a delta from the zeroed position, keeping the web
        // view's scrollX, and the consumers clamp it against the new limits.
        scrollTo(getScrollContainerX(), oldScrollY);
    }

    private void updateFooterY() {
        // The footer sits at the web view's current Y plus its visible height, so it follows every
        // translation applied to the web view.
        mFooter.setY(getFooterTop());
    }

    public void setHeader(final View header) {
        mHeader = header;
        if (mHeader instanceof EditableHeaderLayout){
            ((EditableHeaderLayout) mHeader).setOnSizeChangedListener(new HeaderSizeListener());
        }
        addView(mHeader);
        // Moving the web view to the end of the child list makes it draw over the header.
        bringChildToFront(mWebView);
    }

    public void setFooter(final View footer) {
        // Swaps views only when a different footer is given; the new one goes last so it draws
        // above header and web view. Visibility is reset on every call, undoing hideFooter.
        if (footer != mFooter) {
            removeView(mFooter);
            mFooter = footer;
            addView(mFooter);
            bringChildToFront(mFooter);
        }
        mFooter.setVisibility(VISIBLE);
    }

    public void hideFooter() {
        mFooter.setVisibility(GONE);
    }

    public void setContentHeight(final int contentHeight) {
        // Only repositions the footer; the scroll limits are computed on demand and read the new
        // height next time.
        mContentHeight = contentHeight;
        updateFooterY();
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    private int getWebViewContentHeight() {
        // The JS height is used alone when configured; otherwise the larger wins, so a 0 from
        // either side falls back to the other.
        return mUsingJsCalculatedHeight ? mContentHeight : Math.max(mWebView.getContentHeight(), mContentHeight);
    }

    /**
     * Bounds are the layout position plus translation, since header scrolling and overscroll move
     * the web view by translation, not by layout.
     */
    private boolean isWebViewContainsPoint(float x, float y) {
        final RectF rect = new RectF();
        rect.top = mWebView.getTop();
        rect.bottom = mWebView.getBottom();
        rect.right = mWebView.getRight();
        rect.left = mWebView.getLeft();
        rect.offset(mWebView.getTranslationX(), mWebView.getTranslationY());
        return rect.contains(x, y);
    }

    private float getWebViewScaleFactor() {
        // Horizontal content width over view width, e.g. a 1620-px range in a 1080-px view gives
        // 1.5.
        return (float) mWebView.computeHorizontalScrollRange() / mWebView.getWidth();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean eventConsumed = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // On down, the class flags are reset and any running fling is stopped so the
                // finger takes over.
                mIsNeedScrollChildHorizontally = false;
                mIsNeedScrollChildVertically = false;
                mIsStartGestureOnWebView = isWebViewContainsPoint(ev.getX(), ev.getY());
                mInitialMotionY = ev.getY();
                mInitialMotionX = ev.getX();
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float absDeltaX = Math.abs(ev.getX() - mInitialMotionX);
                final float absDeltaY = Math.abs(ev.getY() - mInitialMotionY);
                // On move the drag is classed against the down point; e.g. slop 16 with dx 40 and
                // dy 15 is horizontal, while dy 25 would make it vertical.
                if (isDxMoreThanTwiceDy(absDeltaX, absDeltaY)) {
                    mIsNeedScrollChildHorizontally = true;
                } else if (absDeltaY > mTouchSlop){
                    mIsNeedScrollChildVertically = true;
                }
                break;
        }
        // Every event reaches the gesture detector before the children see it. An up the detector
        // did not consume is reported as a click, i.e. a tap rather than a fling or the up of a
        // double tap inside the web view.
        eventConsumed = dispatchToGestureDetectors(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP && !eventConsumed) {
            notifyClickListener();
        }
        // The value returned is super's, not the detector's.
        eventConsumed = super.dispatchTouchEvent(ev);
        return eventConsumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        final int action = ev.getAction();
        // Horizontal drags that began outside the web view are never intercepted, leaving them to
        // the child under the finger.
        if (!mIsNeedScrollChildHorizontally || mIsStartGestureOnWebView) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: //we want to handle pinch gesture in scaleGestureDetector
                    // Calling this on the group also sets its own flag, so while a second finger
                    // is down the container's dispatch stops calling this method and the pinch
                    // stays with the child.
                    requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (ev.getPointerCount() == 1) {
                        requestDisallowInterceptTouchEvent(false);
                    }
                    break;
            }
            // Takes the gesture once it is a vertical drag anywhere, or a horizontal drag begun on
            // the web view; later events then go to onTouchEvent, while the detector fed in
            // dispatchTouchEvent does the scrolling.
            if ((mIsNeedScrollChildHorizontally && mIsStartGestureOnWebView) || mIsNeedScrollChildVertically) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    // Process the scroll wheel.
                    final float vscroll = -event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    final float hscroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);

                    if (vscroll != 0 || hscroll != 0) {
                        // Each axis unit moves that fraction of the display size; e.g. a fraction
                        // of 0.1 on a 2000-px-tall display turns one notch down into dy = 200.
                        final float dx = hscroll * mDisplayWidth * mMouseScrollPercent;
                        final float dy = vscroll * mDisplayHeight * mMouseScrollPercent;
                        scrollBy(Math.round(dx), Math.round(dy));
                        return true;
                    }
            }
        }
        // Anything other than a nonzero pointer wheel step goes to super.
        return super.onGenericMotionEvent(event);
    }


    private void notifyClickListener() {
        if (mClickListener != null) {
            mClickListener.onClicked();
        }
    }

    private boolean isDxMoreThanTwiceDy(float dx, float dy) {
        // Horizontal means beyond the slop and more than twice the vertical distance.
        return dx > mTouchSlop && dx * 0.5 > dy;
    }

    private boolean dispatchToGestureDetectors(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
        }
        return true;
    }

    @Override
    public void onScrollTo(int x, int y) {
        if (attachedToWindow()) {
            final int oldX = getScrollContainerX();
            final int oldY = getScrollContainerY();
            scrollTo(x, y);
            // Redraw is requested only when the position actually moved.
            if (oldX != getScrollContainerX() || oldY != getScrollContainerY()) {
                invalidate();
            }
        }
    }

    @SuppressLint("NewApi")
    private boolean attachedToWindow() {
        // isAttachedToWindow exists only from KitKat; older releases use the flag kept by the
        // attach and detach callbacks.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? isAttachedToWindow() : mAttachedToWindow;
    }

    /**
     * Needed For correct work with MailMessageScroller
     */
    @Override
    public void scrollTo(int x, int y) {
        // The position is not stored, so an absolute move becomes a delta from the position
        // rebuilt from the parts.
        scrollBy(x - getScrollContainerX(), y - getScrollContainerY());
    }

    /**
     * Needed For correct work with MailMessageScroller
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void scrollBy(int x, int y) {
        // Zero moves and moves while detached are ignored. Horizontal goes first; whatever the
        // chains give back is dropped, which clamps the position at both ends.
        if (attachedToWindow() && (x != 0 || y != 0)) {
            final int oldX = getScrollContainerX();
            final int oldY = getScrollContainerY();
            mContainerScroller.consumeHorizontal(x);
            mContainerScroller.consumeVertical(y);
            // Reports the before and after positions rebuilt from the parts, so listeners see the
            // clamped movement.
            onScrollChanged(getScrollContainerX(), getScrollContainerY(), oldX, oldY);
            // awakenScrollBars returns false when it did not itself invalidate, so a redraw is
            // requested here.
            if (!awakenScrollBars()) {
                invalidate();
            }
        }
    }

    /**
     * Ignores the value; the container's position is read through getScrollContainerX/Y from the
     * child offsets instead.
     */
    @Override
    public void setScrollX(int value) {
    }

    @Override
    public void setScrollY(int value) {
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            // Deltas, not positions, are reported; e.g. moving from 300 to 280 gives dy = -20.
            mScrollListener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    private int getWebViewVerticalMargin() {
       return 0;
    }

    private float getWebViewTop() {
        // Header Y already includes its -mHeaderScrollY translation; overscroll and footer offsets
        // then lift the web view further.
        return mHeader.getY() + getHeaderHeight() - mWebViewOverScroll - mFooterScrollY;
    }

    private float getFooterTop() {
        return mWebView.getY() + getWebViewHeight();
    }

    private int getScaledContentHeight() {
        // Converts content height to zoomed view pixels by the ratio of scroll range to view
        // height, e.g. content 600 with range 1500 in a 1000-px web view gives 900; a web view of
        // height 0 yields 0 without dividing.
        return mWebView.getHeight() == 0 ? mWebView.getHeight() : getWebViewContentHeight() * mWebView.computeVerticalScrollRange() / mWebView.getHeight();
    }

    private int getWebViewHeight() {
        // For shorter content the visible height ends at the scaled content, never above the web
        // view's own height.
        return isContentLessThenView() ? Math.min(mWebView.getHeight(), getScaledContentHeight()) : mWebView.getHeight();
    }

    private int getWebViewVerticalScrollRange() {
        return isContentLessThenView() ? getScaledContentHeight() : mWebView.computeVerticalScrollRange();
    }

    public int getMaxWebViewScrollY() {
        // Floored at 0, so a range shorter than the view allows no inner scroll.
        return Math.max(0, getWebViewVerticalScrollRange() - mWebView.getHeight());
    }

    private int getMaxWebViewScrollX() {
        return mWebView.computeHorizontalScrollRange() - mWebView.getWidth();
    }

    private int getHeaderScrollY() {
        return mHeaderScrollY;
    }

    private int getWebViewScrollY() {
        return mWebView.getScrollY();
    }

    private int getScrollContainerX() {
        return mWebView.getScrollX();
    }

    public final int getScrollContainerY() {
        final int headerContribution = getHeaderScrollY();
        // Web view scroll and overscroll count only while the web view is visible, matching
        // computeVerticalScrollRange.
        final int viewContribution = isWebViewVisible() ? getWebViewScrollY() + mWebViewOverScroll : 0;
        final int footerContribution = mFooterScrollY;
        return headerContribution + viewContribution + footerContribution;
    }

    private boolean isWebViewVisible() {
        return mWebView.getVisibility() == VISIBLE;
    }

    private boolean isContentLessThenView() {
        // A content height of 0 counts as not shorter, so the web view's own scroll range is used.
        return (getWebViewContentHeight() != 0) && getWebViewContentHeight() < mWebView.getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // Example: range 3000, height 1000, toolbar 100 and offset 1000 give 300 + 0.9 * 1000 =
        // 1200.
        final float rangeWithoutAnimationRange = (float) computeVerticalScrollRange() / getHeight();
        // The toolbar's target height, scaled by range per pixel, shifts the offset.
        final float toolbarOffset = mToolbarAnimator != null ? mToolbarAnimator.getTargetHeight() * rangeWithoutAnimationRange : 0;
        return Math.round(toolbarOffset + (float) computeVerticalScrollExtent() / getHeight() * getScrollContainerY());
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Total document height: header, web view range when visible, and footer.
        return (isWebViewVisible() ? getWebViewVerticalScrollRange() : 0) + getHeaderHeight() + getFooterHeight();
    }

    public int getMaxScrollContainerY() {
        // Largest container offset, or 0 when everything fits.
        return Math.max(0, computeVerticalScrollRange() - getHeight());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        final int solidElementHeight = getHeight();
        // The thumb's extent shrinks by the toolbar's target height when an animator is set.
        return mToolbarAnimator != null ? solidElementHeight - mToolbarAnimator.getTargetHeight() : solidElementHeight;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollContainerX();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mWebView.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    public void setScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setToolbarAnimator(VisibilityAnimator toolbarAnimator) {
        // Read on each scroll bar computation; while null the bars ignore the toolbar.
        mToolbarAnimator = toolbarAnimator;
    }

    public void checkVerticalBounds() {
        // If the web view scrolled itself while header room remained, that scroll is moved into
        // the header. E.g. web view at 150 with 100 left: the header absorbs 100, returns 50, and
        // the web view moves by 50 - 150 = -100 to 50, leaving the total unchanged.
        final int scrolledBeforeConsuming = mWebView.getScrollY();
        if (scrolledBeforeConsuming > 0) {
            final int headRemainder = mHeaderScroller.consumeVertical(scrolledBeforeConsuming);
            mWebViewInnerScroller.consumeVertical(headRemainder - scrolledBeforeConsuming);
        }
        // Positions are re-applied even when nothing moved, so they follow any size change.
        mWebView.setY(getWebViewTop());
        updateFooterY();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        boolean result = false;
        if (direction < 0) {
            // With a margin of 0, up is possible while the offset is above 0, down while it is
            // below getMaxScrollContainerY.
            result = getScrollContainerY() > getWebViewVerticalMargin();
        } else if (direction > 0) {
            result = getScrollContainerY() + getWebViewVerticalMargin() < getMaxScrollContainerY();
        }
        return result;
    }

    public static interface OnScrollListener {
        void onScrolled(MailMessageContainer messageContainer, int dx, int dy);
    }

    public interface ClickListener {
        void onClicked();
    }

    /**
     * Keeps the footer offset within [0, min(max container offset, getMaxFooterScroll)] and
     * re-places the web view and footer on each call.
     */
    private class FooterScroller implements VerticalScrollConsumer {
        @Override
        public int consumeVertical(int dy) {
            int consumed = 0;
            // Example: offset 80, limit 100, dy 50 gives 130, stored as 100, returning 30 for the
            // next consumer.
            mFooterScrollY += dy;
            if (mFooterScrollY < 0) {
                consumed = mFooterScrollY;
                mFooterScrollY = 0;
            } else if (mFooterScrollY > getMaxScroll()) {
                consumed = mFooterScrollY - getMaxScroll();
                mFooterScrollY = getMaxScroll();
            }
            mWebView.setY(getWebViewTop());
            updateFooterY();
            return consumed;
        }

        private int getMaxScroll() {
            return Math.min(getMaxScrollContainerY(), getMaxFooterScroll());
        }
    }

    private class HeaderScroller implements VerticalScrollConsumer {

        @Override
        public int consumeVertical(int dy) {
            int consumed = 0;
            // The old value lets the check below see a change made only by clamping.
            int headerScrollY = getHeaderScrollY();
            mHeaderScrollY += dy;
            if (mHeaderScrollY < 0) {
                consumed = mHeaderScrollY;
                mHeaderScrollY = 0;
            } else if (mHeaderScrollY > getMaxHeaderScroll()) {
                consumed = mHeaderScrollY - getMaxHeaderScroll();
                mHeaderScrollY = getMaxHeaderScroll();
            }
            final boolean headerScrollYNotChanged = headerScrollY - getHeaderScrollY() == 0;
            // Translation is re-applied when dy is nonzero or a clamp changed the offset, e.g. dy
            // 0 after the limit shrank below the stored value; header and web view move together
            // so the web view stays under the header.
            if (!headerScrollYNotChanged || dy != 0) {
                mHeader.setTranslationY(-mHeaderScrollY);
                mWebView.setTranslationY(-mHeaderScrollY);

            }
            return consumed;
        }

        private int getMaxHeaderScroll() {
            // The header slides off at most its own height, and never past the container's maximum
            // offset.
            return Math.min(getMaxScrollContainerY(), getHeaderHeight());
        }
    }

    /**
     * Positive deltas run header, inner web view scroll, overscroll, footer; negative deltas run
     * the list backwards, so scrolling up takes back the footer first and the header returns last.
     * Each consumer gets only what the previous one returned.
     */
    private class ContainerScroller implements HorizontalScrollConsumer, VerticalScrollConsumer {
        List<VerticalScrollConsumer> verticalConsumers = new ArrayList<>();
        List<HorizontalScrollConsumer> horizontalConsumers = new ArrayList<>();

        public ContainerScroller() {
            verticalConsumers.add(mHeaderScroller);
            verticalConsumers.add(mWebViewInnerScroller);
            verticalConsumers.add(new WebViewOverScroller());
            verticalConsumers.add(mFooterScroller);

            horizontalConsumers.add(mWebViewInnerScroller);
        }

        @Override
        public int consumeHorizontal(int dx) {
            int rest = dx;
            if (rest > 0) {
                for (HorizontalScrollConsumer consumer : horizontalConsumers) {
                    rest = consumer.consumeHorizontal(rest);
                }
            } else if (rest < 0) {
                final int lastIndex = horizontalConsumers.size() - 1;
                for (int i = lastIndex; i >= 0; i--) {
                    HorizontalScrollConsumer consumer = horizontalConsumers.get(i);
                    rest = consumer.consumeHorizontal(rest);
                }
            }
            return rest;
        }

        @Override
        public int consumeVertical(int dy) {
            int rest = dy;
            if (rest > 0) {
                for (VerticalScrollConsumer consumer : verticalConsumers) {
                    rest = consumer.consumeVertical(rest);
                }
            } else if (rest < 0) {
                final int lastIndex = verticalConsumers.size() - 1;
                for (int i = lastIndex; i >= 0; i--) {
                    VerticalScrollConsumer consumer = verticalConsumers.get(i);
                    rest = consumer.consumeVertical(rest);
                }
            }
            return rest;
        }
    }

    private class WebViewInnerScroller implements HorizontalScrollConsumer, VerticalScrollConsumer {

        @Override
        public int consumeVertical(int dy) {
            // While the web view is hidden the whole delta is passed on.
            int consumed = dy;
            if (isWebViewVisible()) {
                consumed = 0;
                int webViewY = mWebView.getScrollY();
                webViewY += dy;
                // Example: scrollY 900, max 1000, dy 300 gives 1200, clamped to 1000, returning
                // 200.
                if (webViewY > getMaxWebViewScrollY()) {
                    consumed = webViewY - getMaxWebViewScrollY();
                    webViewY = getMaxWebViewScrollY();
                } else if (webViewY < 0) {
                    consumed = webViewY;
                    webViewY = 0;
                }
                int webViewDY = webViewY - mWebView.getScrollY();
                mWebView.scrollBy(0, webViewDY);
            }
            return consumed;
        }

        @Override
        public int consumeHorizontal(int dx) {
            // Same clamping as vertical, against [0, getMaxWebViewScrollX].
            int consumed = dx;
            if (isWebViewVisible()) {
                consumed = 0;
                int webViewX = mWebView.getScrollX();
                webViewX += dx;
                if (webViewX < 0) {
                    consumed = webViewX;
                    webViewX = 0;
                } else if (webViewX > getMaxWebViewScrollX()) {
                    consumed = webViewX - getMaxWebViewScrollX();
                    webViewX = getMaxWebViewScrollX();
                }
                int webViewDX = webViewX - mWebView.getScrollX();
                mWebView.scrollBy(webViewDX, 0);
            }
            return consumed;
        }

    }

    private class WebViewOverScroller implements VerticalScrollConsumer {

        @Override
        public int consumeVertical(int dy) {
            // Extra offset past the web view's inner scroll, kept within [0,
            // getMaxWebViewAdditionalExtent]; while the web view is hidden the delta is passed on
            // unchanged.
            int consumed = dy;
            if (isWebViewVisible()) {
                consumed = 0;
                mWebViewOverScroll += dy;
                if (mWebViewOverScroll < 0) {
                    consumed = mWebViewOverScroll;
                    mWebViewOverScroll = 0;
                } else if (mWebViewOverScroll > getMaxWebViewAdditionalExtent()) {
                    consumed = mWebViewOverScroll - getMaxWebViewAdditionalExtent();
                    mWebViewOverScroll = getMaxWebViewAdditionalExtent();
                }
                mWebView.setY(getWebViewTop());
                updateFooterY();
            }
            return consumed;
        }

    }

    private class WebViewScrollListener implements MailWebView.OnScrollChangeListener {

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Every web view scroll change reconciles the header and web view offsets.
            checkVerticalBounds();
        }

        @Override
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        }

        @Override
        public void onOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        }
    }

    private class HeaderSizeListener implements EditableHeaderLayout.OnSizeChangedListener {

        @Override
        public void onSizeChanged(int left, int top, int right, int bottom) {
            // Re-applies only when the header's translation drifted from the stored offset; the
            // listener is detached around the call so a size callback raised by it does not
            // re-enter here.
            if (mHeader.getTranslationY() != -mHeaderScrollY) {
                (((EditableHeaderLayout )mHeader)).setOnSizeChangedListener(null);
                mHeader.setTranslationY(-mHeaderScrollY);
                (((EditableHeaderLayout )mHeader)).setOnSizeChangedListener(this);
            }
        }
    }
}
