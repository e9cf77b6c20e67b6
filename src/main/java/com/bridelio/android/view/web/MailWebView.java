/*
 * Forwards the WebView's scroll callbacks to one listener and wraps every action-mode callback so
 * the hosting activity learns when text selection starts and ends. The scroll hooks call super and
 * then the listener, except overScrollBy, which reports first and then lets super apply the move.
 * Both startActionMode overloads wrap the given callback in ReportingCallback. That callback looks
 * up the activity listener at each event from the view's context, so it is reached only when that
 * context itself implements ActionModeListener.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

/**
 * The WebView a message body is shown in: it reports its own scrolling to the container that
 * moves the header and footer around it, and tells the hosting activity when a text selection
 * (action mode) starts and ends.
 */
public class MailWebView extends WebView {

    /**
     * Only one listener is kept; null means scroll events are not forwarded.
     */
    private OnScrollChangeListener mScrollListener;

    public MailWebView(Context context) {
        super(context);
    }

    public MailWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setScrollListener(OnScrollChangeListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, then the listener gets the new and old offsets, e.g. t=120 and
        // oldt=100 after a 20 px scroll down.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mScrollListener != null) {
            mScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The listener gets the requested delta before super applies and clamps it, so it can see
        // movement past the range that super will cut off; super's result is returned unchanged.
        if (mScrollListener != null) {
            mScrollListener.onOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Public, so the container can size its scrolling by the content's width.
     */
    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    /**
     * Public, so the container can size its scrolling by the content's height.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    /**
     * This overload takes a mode type, such as a floating toolbar; the wrapper is a Callback2 so
     * that mode can still ask for the content rectangle.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(new ReportingCallback(callback), type);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(new ReportingCallback(callback));
    }

    /**
     * Resolved on every call, not cached; null when the context is not the listener.
     */
    private ActionModeListener getActionModeListener() {
        return getContext() instanceof ActionModeListener ? (ActionModeListener) getContext() : null;
    }

    /**
     * Passes every call on to the WebView's own callback and tells the activity when the
     * selection mode starts and ends.
     */
    private class ReportingCallback extends ActionMode.Callback2 {

        /**
         * The WebView's own callback, to which every menu call is delegated.
         */
        private final ActionMode.Callback mCallback;

        ReportingCallback(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // The start is reported only when the wrapped callback agreed to create the mode; a
            // false result reports nothing.
            boolean created = mCallback.onCreateActionMode(mode, menu);
            ActionModeListener listener = getActionModeListener();
            if (created && listener != null) {
                listener.onActionModeStarted();
            }
            return created;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            return mCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            return mCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The end is reported after delegating, whenever a listener is found.
            mCallback.onDestroyActionMode(mode);
            ActionModeListener listener = getActionModeListener();
            if (listener != null) {
                listener.onActionModeFinished();
            }
        }

        @Override
        public void onGetContentRect(ActionMode mode, android.view.View view, android.graphics.Rect outRect) {
            // The wrapped callback positions a floating mode when it can; otherwise Callback2's
            // default uses the whole view as the content area.
            if (mCallback instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) mCallback).onGetContentRect(mode, view, outRect);
            } else {
                super.onGetContentRect(mode, view, outRect);
            }
        }
    }

    /**
     * One method for each of the three view hooks forwarded above, with the same arguments.
     */
    public interface OnScrollChangeListener {

        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);

        /**
         * Receives the raw arguments before the WebView clamps them, so deltaY may point past
         * scrollRangeY.
         */
        void onOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
    }

    /**
     * The activity showing the message: told when the text selection mode starts and ends.
     */
    public interface ActionModeListener {

        void onActionModeStarted();

        void onActionModeFinished();
    }
}
