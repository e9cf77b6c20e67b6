package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

/**
 * Thread list row: the mail row whose subject line ends with the thread's message counter (the
 * trailing view, {@code R.id.counter}).
 */
public class ThreadItemView extends MailsItemView {

    private View trailingView;

    public ThreadItemView(Context context) {
        this(context, null);
    }

    public ThreadItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreadItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void registerChild(View view) {
        if (view.getId() == R.id.counter) {
            trailingView = view;
        } else {
            super.registerChild(view);
        }
    }

    @Override
    protected void layoutAction(int width) {
        // The subject takes the width the counter leaves.
        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(getSubject()).markMeasured(),
                AbstractMailsItemView.MeasuredChild.of(trailingView)));
    }

    @Override
    protected int measureAction(int width, int top) {
        return layoutViews(width, top, 0, getSubject(), trailingView);
    }

    public View getTrailingView() {
        return trailingView;
    }
}
