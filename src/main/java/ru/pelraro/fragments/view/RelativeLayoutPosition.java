package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.my.mail.R;

/**
 * The container of the mail list and the mail view. It shows the mail view only while a mail is
 * open, and while it is disabled (e.g. an actions bar covers the screen) it keeps touches from
 * its children.
 */
public class RelativeLayoutPosition extends RelativeLayout {

    private boolean mLayoutEnabled = true;

    public RelativeLayoutPosition(Context context) {
        super(context);
    }

    public RelativeLayoutPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutPosition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the mail view container while a mail is open in it, and hides it otherwise.
     */
    public void setMailPresent(boolean present) {
        View mailView = findViewById(R.id.mail_view_fragment_container);
        if (mailView != null) {
            mailView.setVisibility(present ? VISIBLE : GONE);
        }
    }

    public void setLayoutEnabled(boolean enabled) {
        mLayoutEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mLayoutEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mLayoutEnabled || super.onTouchEvent(event);
    }
}
