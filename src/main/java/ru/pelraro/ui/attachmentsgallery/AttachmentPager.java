/*
 * A pager whose own swipe handling can be switched off: while the flag is false, neither method
 * reaches the ViewPager logic and both report the event as not handled.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The gallery's pager; swiping is turned off while a page runs its open or close animation.
 */
public class AttachmentPager extends ViewPager {

    /**
     * Starts true, so a new pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean mPagingEnabled = true;

    public AttachmentPager(Context context) {
        super(context);
    }

    public AttachmentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
