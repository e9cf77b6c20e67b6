package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of mail services on the first login screen. It can be given a fixed height (the screen
 * less the toolbar and the button below it), so the services fill the space above the button.
 */
public class EmailServicesView extends ListView {

    private int mViewHeight;

    public EmailServicesView(Context context) {
        super(context);
    }

    public EmailServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param height the height in pixels; 0 or less measures the view as its layout says
     */
    public void setViewHeight(int height) {
        mViewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mViewHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mViewHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
