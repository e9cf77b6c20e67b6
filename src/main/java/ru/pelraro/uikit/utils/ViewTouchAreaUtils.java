package ru.pelraro.uikit.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Makes a small view easier to hit: its parent forwards touches in a larger rectangle to it.
 */
public class ViewTouchAreaUtils {

    private ViewTouchAreaUtils() {
    }

    /**
     * Grows the touch area by the given pixels on each side, once the view is laid out.
     */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                area.left -= left;
                area.top -= top;
                area.right += right;
                area.bottom += bottom;
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }

    public static void clearTouchArea(View view) {
        View parent = (View) view.getParent();
        if (parent != null) {
            parent.setTouchDelegate(null);
        }
    }
}
