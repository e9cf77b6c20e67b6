package ru.pelraro.fragments;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The list of mails. Rows are swiped sideways to open their quick actions; while the
 * {@link ItemSwipeCondition} forbids that (for example in selection mode), a sideways drag is
 * kept by the list and never reaches the rows.
 */
public class MailList extends RecyclerView {

    private final int touchSlop;
    @Nullable
    private ItemSwipeCondition itemSwipeCondition;
    private float downX;
    private float downY;

    public MailList(Context context) {
        this(context, null);
    }

    public MailList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailList(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setItemSwipeCondition(@Nullable ItemSwipeCondition itemSwipeCondition) {
        this.itemSwipeCondition = itemSwipeCondition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !isItemSwipeAllowed()) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    private boolean isItemSwipeAllowed() {
        return itemSwipeCondition == null || itemSwipeCondition.isItemSwipeAllowed();
    }

    /**
     * Whether the rows may be swiped open now.
     */
    public interface ItemSwipeCondition {
        boolean isItemSwipeAllowed();
    }
}
