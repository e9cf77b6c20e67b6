package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header above a message body whose size changes while it is edited; it reports each new
 * size to a listener so the container can lay the body out again.
 */
public class EditableHeaderLayout extends LinearLayout {

    private OnSizeChangedListener mOnSizeChangedListener;

    public EditableHeaderLayout(Context context) {
        super(context);
    }

    public EditableHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(l, t, r, b);
        }
    }

    public interface OnSizeChangedListener {

        void onSizeChanged(int left, int top, int right, int bottom);
    }
}
