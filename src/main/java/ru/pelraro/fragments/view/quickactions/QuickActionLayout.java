package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The row of action buttons under a list item, lined up at the item's end.
 */
public class QuickActionLayout extends LinearLayout {

    public QuickActionLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
    }
}
