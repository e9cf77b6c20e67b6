package com.bridelio.android.view.web;

import android.content.Context;
import android.view.Choreographer;
import android.widget.OverScroller;

/**
 * Runs a fling for a view that does its scrolling itself: on every frame it hands the fling's
 * current position to the listener until the fling ends or is aborted.
 */
public class MailMessageScroller implements Choreographer.FrameCallback {

    private final OverScroller mScroller;
    private final ScrollingListener mListener;

    public MailMessageScroller(Context context, ScrollingListener listener) {
        mScroller = new OverScroller(context);
        mListener = listener;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        abortAnimation();
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        Choreographer.getInstance().postFrameCallback(this);
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void abortAnimation() {
        mScroller.abortAnimation();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (mScroller.computeScrollOffset()) {
            mListener.onScrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public interface ScrollingListener {

        void onScrollTo(int x, int y);
    }
}
